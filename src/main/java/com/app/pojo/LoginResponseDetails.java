/*
 * Holds an account's first and last name, email, phone, profile picture, driverid and mid, a
 * token, several channel names, a push topic and a list of Workpalce vehicles. All fields are
 * private and read through getters, with no setters. Unlike the other holders it does not
 * implement Serializable, even though its Workpalce elements do, so it cannot go through Java
 * serialization as it stands.
 */
package com.app.pojo;

import java.util.ArrayList;

public class LoginResponseDetails {

    private String DashboardUrl;

    private String chn;


    private String email;
/**
 * Returned by reference from getWorkpalce, and null when never filled.
 */
private ArrayList<Workpalce> workpalce;
    private String fname;


private String presenseChn;


    private String listner;


    private String phone;


    private String lname;
    private String pub;
    private String sub;

    private String driverid;
    private String BOOKING_CHANNEL;

    private String token;
private String mid;
    private String susbChn;

private String profilePic;
    private String pushTopic;

    public String getPushTopic() {
        return pushTopic;
    }

    public String getDashboardUrl() {
        return DashboardUrl;
    }

    public String getBOOKING_CHANNEL() {
        return BOOKING_CHANNEL;
    }

    public String getDriverid() {
        return driverid;
    }

    public ArrayList<Workpalce> getWorkpalce() {
        return workpalce;
    }

    public String getMid() {
        return mid;
    }

    public String getPub() {
        return pub;
    }

    public String getSub() {
        return sub;
    }

    public String getPresenseChn() {
        return presenseChn;
    }

    public String getPhone() {
        return phone;
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }

    public String getSusbChn() {
        return susbChn;
    }

    public String getListner() {
        return listner;
    }

    public String getToken() {
        return token;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getChn() {
        return chn;
    }

    public String getEmail() {
        return email;
    }
}
