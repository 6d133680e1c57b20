package com.app.utility;

import android.os.Bundle;

/**
 * Values handed between the push/PubNub receivers and the screens while the process lives.
 */
public class VariableConstants {
    public static String TIPA = "";
    public static String TIP_MESSAGE;
    public static boolean TIP_FLAG;
    public static boolean PassengerCanceled;
    public static String PassengerCanceledMSG;
    public static Bundle bundle;
    public static String ltng;
    public static String address;
    public static boolean booleanLocationUpdated;
    public static String DRIVER_STATUS;
    public static boolean isLogout;
    public static String PushTopic;
    public static boolean TimerCal;
}
