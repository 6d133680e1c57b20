/*
 * Holds one invoice entry as text: trip time and distance with their fees, base fare, discount,
 * airport and waiting fees, tip, trip amount and total, minimum and maximum collectable amounts, a
 * last-due sum, and pickup and dorp values. Instances sit in the invoice list of
 * AppointmentDetailData. It implements Serializable so that list can be serialized with its
 * parent. Only getters are declared, so no value is computed or checked here.
 */
package com.app.pojo;

import java.io.Serializable;

public class Invoice implements Serializable {

    private String discountVal;
    private String TripTimeFee;
    private String baseFare;

    private String TripTime;



    /**
     * Field names are part of the serialized form, so renaming one changes both its getter and the
     * computed serialVersionUID.
     */
    private String max_amountTocallect;
    private String tripamount;
    private String extraChargeTitle;

    private String TripDistanceFee;
    private String MininumAmtToCollect;
    private String TripDistance;
    private String sumLastDue;
    private String amount;
    private String waitingTimeFee;
    private String pickup;



    private String airportFee;

    private String dorp;
    private String tip;

    public String getExtraChargeTitle() {
        return extraChargeTitle;
    }

    public String getSumLastDue() {
        return sumLastDue;
    }

    public String getMax_amountTocallect() {
        return max_amountTocallect;
    }

    public String getMininumAmtToCollect() {
        return MininumAmtToCollect;
    }

    public String getWaitingTimeFee() {
        return waitingTimeFee;
    }

    public String getTripamount() {
        return tripamount;
        }

    public String getDiscountVal() {
        return discountVal;
    }

    public String getBaseFare() {
        return baseFare;
    }

    public String getPickup() {
        return pickup;
    }

    public String getTripTime() {
        return TripTime;
    }

    public String getTripTimeFee() {
        return TripTimeFee;
    }

    public String getTip() {
        return tip;
    }

    public String getAmount() {
        return amount;
    }

    public String getTripDistance() {
        return TripDistance;
    }

    public String getDorp() {
        return dorp;
    }

    public String getTripDistanceFee() {
        return TripDistanceFee;
    }

    public String getAirportFee() {
        return airportFee;
    }
}
