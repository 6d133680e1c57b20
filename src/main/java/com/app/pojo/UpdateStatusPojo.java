/*
 * Holds the reply to a booking-status change: error flag, number and message as text, the
 * appointment and drop times, and one invoice object, all read through getters after
 * deserialization.
 */
package com.app.pojo;

import java.io.Serializable;

/**
 * Reply of updateApptStatus. Here invoice is a single object, unlike the array in
 * AppointmentDetailData.
 */
public class UpdateStatusPojo implements Serializable {

    private String errFlag;
    private String errNum;
    private String errMsg;
    private String appointment_dt;
    private String drop_dt;
    /**
     * Stays null when the reply carries no invoice, since nothing else assigns it.
     */
    private Invoice invoice;

    public String getErrFlag() {
        return errFlag;
    }

    public String getErrNum() {
        return errNum;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getAppointment_dt() {
        return appointment_dt;
    }

    public String getDrop_dt() {
        return drop_dt;
    }

    public Invoice getInvoice() {
        return invoice;
    }
}
