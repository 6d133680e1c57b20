/*
 * Holds one appointment's details as plain fields: customer name and phone, drop address and drop
 * coordinates, payment type, currency symbol and type, a float distanceMatrix, and a list of
 * Invoice entries. Most fields are only read through getters. status, DropLong, DropAddress and
 * DropLat also have setters, so they are the only values this class lets callers change. Invoice
 * is Serializable as well, so an instance and its invoice list can go through Java serialization
 * together.
 */
package com.app.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; adding, removing or
 * renaming a field changes it, and bytes written before the change then fail to read back.
 */
public class AppointmentDetailData implements Serializable {

    private String sid;
    private String bid;

    private String status;
    private String lt;
    private String lg;
    private String CustomerName;



    /**
     * The only numeric field; coordinates and every other value are kept as text, so callers parse
     * them themselves.
     */
    private float distanceMatrix;
    private String distanceParameter;



    private String CustomerPone;
    private String DropAddress;
    private String DropLong;
    private String DropLat;
    private String dt;
    private String chn;
    private String adr2;
    private String PayMentType;
    private String mannualBooking;
    private String currencySymbol;
    private String currencyType;
    /**
     * Null until filled; the getter returns this same list object, so changes a caller makes to it
     * show up here.
     */
    private ArrayList<Invoice> invoice;



    public float getDistanceMatrix() {
        return distanceMatrix;
    }

    public String getDistanceParameter() {
        return distanceParameter;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public String getDt() {
        return dt;
    }

    public String getSid() {
        return sid;
    }



    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDropLong() {
        return DropLong;
    }

    /**
     * Stores the text as given, with no check that it is a number.
     */
    public void setDropLong(String dropLong) {
        DropLong = dropLong;
    }

    public String getCustomerPone() {
        return CustomerPone;
    }

    public String getDropAddress() {
        return DropAddress;
    }

    public void setDropAddress(String dropAddress) {
        DropAddress = dropAddress;
    }

    public String getDropLat() {
        return DropLat;
    }

    public void setDropLat(String dropLat) {
        DropLat = dropLat;
    }

    public String getLt() {
        return lt;
    }

    public String getCustomerName() {
        return CustomerName;
    }

    public String getLg() {
        return lg;
    }

    public String getChn() {
        return chn;
    }

    public String getBid() {
        return bid;
    }

    public String getAdr2() {
        return adr2;
    }

   public String getPayMentType() {
        return PayMentType;
    }

    public ArrayList<Invoice> getInvoice() {
        return invoice;
    }

    public String getMannualBooking() {
        return mannualBooking;
    }
}
