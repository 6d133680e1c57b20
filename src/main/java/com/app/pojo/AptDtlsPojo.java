/*
 * Carries one appointment's summary and fare lines as text: booking id and status, pickup and drop
 * address lines, times, distance and duration, separate fee, discount, tip and total fields, and
 * currency details. It declares getters only, with no setters or constructor, so no code here
 * assigns its fields. Every amount is a String, so any sum or comparison needs parsing first, and
 * an unset field comes back as null.
 */
package com.app.pojo;

import java.io.Serializable;

public class AptDtlsPojo implements Serializable {

    private String bid;

    private String status;

    /**
     * The fee, discount and tip fields are stored separately from amount; the class does no
     * arithmetic to relate them, so the total is whatever value was stored.
     */
    private String discountVal;
    private String DistanceFee;

    private String distanceParameter;
    private String currencySymbol;
    private String currencyType;
    private String airport_fee;
    private String base_fare;
    private String TimeFee;
   private String dropLine1;
    private String addrLine1;
    private String duration;
    private String fname;
    /**
     * Times such as apntTime and dropTime are plain strings, with no parsing or format check here.
     */
    private String dropTime;

    private String distance;
    private String tip_amount;
    private String amount;
    private String apntTime;

   private String extraChargeTitle;
    private String waitingTimeFee;


    public String getExtraChargeTitle() {
        return extraChargeTitle;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public String getDistanceParameter() {
        return distanceParameter;
    }

    public String getDropTime() {
        return dropTime;
    }

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }


    public String getAddrLine1() {
        return addrLine1;
    }

    public String getDropLine1() {
        return dropLine1;
    }

    public String getBase_fare() {
        return base_fare;
    }

    public String getDistanceFee() {
        return DistanceFee;
    }

    public String getDiscountVal() {
        return discountVal;
    }

    public String getTimeFee() {
        return TimeFee;
    }

    public String getAirport_fee() {
        return airport_fee;
    }

    public String getTip_amount() {
        return tip_amount;
    }

    public String getAmount() {
        return amount;
    }

    public String getApntTime() {
        return apntTime;
    }

    public String getBid() {
        return bid;
    }

    public String getStatus() {
        return status;
    }

    public String getFname() {
        return fname;
    }

    public String getWaitingTimeFee() {
        return waitingTimeFee;
    }
}
