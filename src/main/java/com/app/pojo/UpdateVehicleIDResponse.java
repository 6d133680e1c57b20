package com.app.pojo;

import java.io.Serializable;

/**
 * Reply of DefaultWorkplaceForDriver; flag and number are kept as text because the caller compares
 * them as strings.
 */
public class UpdateVehicleIDResponse implements Serializable {

    private String errFlag;
    private String errNum;
    private String errMsg;
    private String cityid;
    private String tp;

    public String getErrFlag() {
        return errFlag;
    }

    public String getErrNum() {
        return errNum;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getCityid() {
        return cityid;
    }

    public String getTp() {
        return tp;
    }
}
