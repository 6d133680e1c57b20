/*
 * Wraps a status reply: an int error flag and number with a message, several text settings, the
 * AppointmentDetailData under data, and a Versions object. Every field is read through a getter
 * and none has a setter. The nested types are Serializable too, so the whole object graph can be
 * serialized.
 */
package com.app.pojo;

import java.io.Serializable;

public class AppointmentStatusPojo implements Serializable {

    private int errFlag;


    private String errMsg;

   private String PubnubInterval;
    private String carType;
    private String masStatus;
    /**
     * Null when no detail object was filled in, so check before reading its fields.
     */
    private AppointmentDetailData data;
    private String Radius;
    private Versions versions;
    private String speedLimit;

    private String lastTripTime;
    private int errNum;

    public String getSpeedLimit() {
        return speedLimit;
    }

    public Versions getVersions() {
        return versions;
    }

    public String getRadius() {
        return Radius;
    }

    public String getPubnubInterval() {
        return PubnubInterval;
    }



    public AppointmentDetailData getData() {
        return data;
    }

    public String getMasStatus() {
        return masStatus;
    }

    public int getErrNum() {
        return errNum;
    }

    public int getErrFlag() {
        return errFlag;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getLastTripTime() {
        return lastTripTime;
    }

    public String getCarType() {
        return carType;
    }
}
