/*
 * Holds one vehicle's brand, model, type image, id and plate number as text, read through getters
 * only. It is Serializable and is the element type of the list in LoginResponseDetails.
 */
package com.app.pojo;

import java.io.Serializable;

public class Workpalce implements Serializable {



    private String brand;

    private String vehModle;

    private String TypeImage;

    private String VehileId;

   private String licPlateNum;

    public String getBrand() {
        return brand;
    }

    public String getVehModle() {
        return vehModle;
    }

    public String getTypeImage() {
        return TypeImage;
    }

    public String getVehileId() {
        return VehileId;
    }

    public String getLicPlateNum() {
        return licPlateNum;
    }
}
