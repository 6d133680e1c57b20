package com.app.pojo;

import java.io.Serializable;

/**
 * Reply of getMasterProfile; success is errFlag 0 with errNum 21, data holds the profile.
 */
public class ProfileData implements Serializable {

    private int errFlag;
    private int errNum;
    private String errMsg;
    private ProfileDetailsData data;

    public int getErrFlag() {
        return errFlag;
    }

    public int getErrNum() {
        return errNum;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public ProfileDetailsData getData() {
        return data;
    }
}
