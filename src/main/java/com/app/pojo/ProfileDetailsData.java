/*
 * Plain holder for the driver-profile block of a getMasterProfile reply. It has no setters or
 * constructor, so its fields can only be filled by a reflective deserializer. Callers read them
 * through the getters.
 */
package com.app.pojo;

import java.io.Serializable;

/**
 * The driver's profile and vehicle as shown on the profile screen; all values are display text.
 */
public class ProfileDetailsData implements Serializable {

    /**
     * The odd casing of fName, lName and pPic carries into getfName, getlName and getpPic, so
     * callers must use those exact getter names.
     */
    private String fName;
    private String lName;
    private String email;
    private String mobile;
    private String vehMake;
    private String licPlateNum;
    private String vehicleInsuranceNum;
    private String vehicleType;
    /**
     * Seat capacity is kept as text like every other field, so callers show it directly without
     * parsing.
     */
    private String seatCapacity;
    private String pPic;

    public String getfName() {
        return fName;
    }

    public String getlName() {
        return lName;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getVehMake() {
        return vehMake;
    }

    public String getLicPlateNum() {
        return licPlateNum;
    }

    public String getVehicleInsuranceNum() {
        return vehicleInsuranceNum;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getSeatCapacity() {
        return seatCapacity;
    }

    public String getpPic() {
        return pPic;
    }
}
