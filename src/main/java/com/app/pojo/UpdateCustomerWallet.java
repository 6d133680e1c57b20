package com.app.pojo;

import java.io.Serializable;

/**
 * Reply of UpdateCustomerWallet; flag and number as text, compared as strings by the caller.
 */
public class UpdateCustomerWallet implements Serializable {

    private String errFlag;
    private String errNum;
    private String errMsg;

    public String getErrFlag() {
        return errFlag;
    }

    public String getErrNum() {
        return errNum;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
