/*
 * Sends the device's current position and driver details to the server. publishLocation does
 * nothing unless the session says a driver is logged in. Otherwise it reads driver, vehicle and
 * booking values from its SessionManager into one JSON payload and posts it. bid and the passenger
 * channel are added only when the appointment status is not 4. The post is fire and forget: its
 * result and any error are only logged, with no retry.
 */
package com.app.utility;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationPublishHelper {

    private Context context;
    SessionManager sessionManager;
    public LocationPublishHelper(Context context) {
        this.context=context;
        sessionManager=new SessionManager(context);
    }

    /**
     * Coordinates are sent exactly as given, with no range check.
     */
    public void publishLocation(double latitude, double longitude) {
        if (sessionManager.getIsDriverLoggedIn()) {
            final String driverName = sessionManager.getDriverName();
            JSONObject jsonObj = new JSONObject();
            try {
                int status = sessionManager.getAppointmentStatus();
                // The appointment status goes out as text under a, so status 2 is sent as "2".
                jsonObj.put("a", status + "");
                jsonObj.put("e_id", sessionManager.getDriverEmailId());
                jsonObj.put("tp", sessionManager.getVehTypeId());
                // Concatenating a double uses Java's toString, so 12.9716 is sent as "12.9716" but
                // a small value such as 0.0005 goes out as "5.0E-4"; both forms can reach the
                // server.
                jsonObj.put("lt", latitude + "");
                jsonObj.put("lg", longitude + "");
                // A null name becomes the text "null" because of the concatenation.
                jsonObj.put("fname", driverName + "");
                // Milliseconds since the epoch from the device clock, as text, so it follows any
                // change to the device time.
                jsonObj.put("LocalTimestamp",new Date().getTime()+"");
                jsonObj.put("chn", sessionManager.getDriverChannel() + "");
                jsonObj.put("carType", sessionManager.getVehicleType());
                jsonObj.put("cityid", sessionManager.getCityId());
                jsonObj.put("phone", sessionManager.getDriverPhone());
                jsonObj.put("profilePic", sessionManager.getDriverProfilePic());
                jsonObj.put("driverid", sessionManager.getDriverId());
                jsonObj.put("mid", sessionManager.getMID() + "");

                // Status 4 means no active booking, so no booking or passenger data is sent
                if(sessionManager.getAppointmentStatus() != 4) {
                    jsonObj.put("bid",sessionManager.getBid());
                    jsonObj.put("pas_chn", sessionManager.getPassengerChannel());

                    Utility.printLog("MyService", "Message  " + jsonObj.toString());
                    Utility.printLog("MyService", "channel name  " + sessionManager.getServerChannel() + " passenger email ");
                }else {
                    Utility.printLog("MyService", "Message  " + jsonObj.toString());
                    Utility.printLog("MyService", "channel name  " + sessionManager.getServerChannel());
                }
                // The request is sent in both branches once the payload is complete; nothing from
                // the reply updates the session.
                OkHttp3Connection.doOkHttp3Connection("https://node.ride-service.example/updateDriverLocation", OkHttp3Connection.Request_type.POST, jsonObj, new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Utility.printLog("MyService publishing result" + result);
                    }

                    @Override
                    public void onError(String error) {
                        Utility.printLog("MyService publishing Error" + error);

                    }
                });

            } catch (JSONException e) {
                // A failure while building the payload skips the request entirely for this
                // position.
                e.printStackTrace();
            }

        }
    }
}
