package com.app.utility;

/**
 * Status and type codes the backend uses; each constant carries its code as text.
 */
public enum AppConstants {
    getAptStatus_Accepted("2"),
    getAptStatus_Rejected("3"),
    getAptStatus_OnTheWay("6"),
    getAptStatus_Arrived("7"),
    getAptStatus_Begin("8"),
    getAptStatus_Completed("9"),
    getAptStatus_AmountCollect("11"),
    getOnTheJob("3"),
    getOffTheJob("4"),
    getUserType("1"),
    getDeviceType("2");

    public final String value;

    AppConstants(String value) {
        this.value = value;
    }
}
