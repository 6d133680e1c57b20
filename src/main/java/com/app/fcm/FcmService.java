/*
 * Handles Firebase data messages for the driver app and turns each one into an in-app action
 * chosen by its "action" code. onMessageReceived reads "action" and "payload", checks once whether
 * the app is in the background, and packs both values into a Bundle. Each code branch then does
 * one of three things. If the app is in the background it usually relaunches MainActivity or
 * SplashActivity, handing extra state through static VariableConstants fields. Otherwise it sends
 * a package-restricted broadcast that an open screen can receive. Codes that match no branch are
 * ignored.
 */
package com.app.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.app.citycabs.MainActivity;
import com.app.citycabs.SplashActivity;
import com.app.utility.ForegroundService;
import com.app.utility.GetBookingHelper;
import com.app.utility.LocationPublishHelper;
import com.app.utility.LocationService;
import com.app.utility.SessionManager;
import com.app.utility.Utility;
import com.app.utility.VariableConstants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {

    /**
     * These fields are overwritten on every data message and are not read between messages, so
     * they carry no state from one push to the next.
     */
    private boolean isAppInBackground;
    private String action, message;
    private SessionManager sessionManager;
    private Bundle bundle;
    private LocationPublishHelper helper;


    /**
     * "action" and "payload" are read afresh from each message; a message without an "action" key
     * matches no action code.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        Map<String, String> data;
        // Only data messages are dispatched; a push that carries only a notification part reaches
        // nothing but the log line at the end.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            Log.d("MyFirebaseMsgService", "Messagedata: " + remoteMessage.getData());

            data= remoteMessage.getData();
            action = data.get("action");
            message = data.get("payload");

            // Computed once per message, so every branch below decides between relaunching an
            // activity and broadcasting on the same answer.
            isAppInBackground = isApplicationSentToBackground(this);
            sessionManager = new SessionManager(this);
            // The same Bundle is either attached to a broadcast or parked in
            // VariableConstants.bundle for MainActivity to pick up after a relaunch.
            bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("payload", message);

            // For action "7" with no "bid" key, or a bid that is not a number, no booking is fetched.
            String BID = "";
            if ("7".equals(action)) {
                // Set for every action "7" message, even when the booking check below skips the
                // fetch.
                VariableConstants.TIP_FLAG =true ;
                if (data.containsKey("bid")) {
                    BID = data.get("bid");
                }
                // Skips a booking that was already fetched. For example, bid "42" when the
                // session's last bid is 42 fetches nothing, while bid "43" fetches booking 43 with
                // the message's "PingId".
                if (BID.matches("\\d+") && sessionManager.getmGetBookingApiLastBid() != Long.parseLong(BID)) {
                    Utility.printLog("aaa Message data 11");
                    GetBookingHelper getBookingHelper = new GetBookingHelper(FcmService.this);
                    getBookingHelper.mGetBooking(Long.parseLong(BID), data.get("PingId"));
                    Utility.printLog("aaa Messagedata 12");
                    if (isAppInBackground) {
                        Utility.printLog("aaa Message data 13");
                        Intent intent = new Intent(this, MainActivity.class);
                        // A Service is not an activity context, so NEW_TASK is needed to start an
                        // activity from it; CLEAR_TASK drops any screens already in the task so
                        // MainActivity starts fresh.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
            }

            if ("420".equals(action)) {
                sessionManager.setNotificationMessage(message);
                // Action "420" always stores the message first. A background app opens
                // MainActivity when logged in and SplashActivity when not. A foreground app only
                // broadcasts, whether or not the user is logged in.
                if (isAppInBackground && sessionManager.isUserLogdIn()) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    if(isAppInBackground) {
                        Intent intent = new Intent(this, SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent("com.driver.push");
                        intent.putExtras(bundle);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
                }
            }

            if ("506".equals(action)) {
                // Publishes the driver position last stored in the session, not a fresh fix, and
                // then makes sure ForegroundService is running.
                helper = new LocationPublishHelper(this);
                helper.publishLocation(sessionManager.getDriverCurrentLat(), sessionManager.getDriverCurrentLng());
                if (!Utility.isMyServiceRunning(ForegroundService.class, FcmService.this)) {
                    Intent serviceIntet = new Intent(this, ForegroundService.class);
                    serviceIntet.setAction("com.labaih.foregroundservice.action.startforeground");
                    startService(serviceIntet);
                }
            }
            if ("111".equals(action)) {

                    if (isAppInBackground) {
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent("com.driver.push");
                        intent.putExtras(bundle);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
            }
            if ("10".equals(action)) {
                // Status 4 is written before either branch, so the session is updated whether the
                // app is relaunched or a broadcast is sent.
                sessionManager.setAppointmentStatus(4);
                if (isAppInBackground) {
                    // These statics must be set before startActivity so MainActivity can find the
                    // cancel flag, message and bundle when it starts.
                    VariableConstants.PassengerCanceled = true;
                    VariableConstants.PassengerCanceledMSG = message;
                    Intent intent = new Intent(this, MainActivity.class);
                    VariableConstants.bundle = bundle;
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Utility.printLog("LocationServiceeeeeeee11112221133");
                    Intent intent = new Intent("com.driver.intent.action.PUBNUB_MESSAGE1");
                    intent.putExtras(bundle);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
            }
            if ("22".equals(action)) {

                VariableConstants.address = data.get("adr");
                if (isAppInBackground) {
                    VariableConstants.booleanLocationUpdated = true;
                    Intent intent = new Intent(this, MainActivity.class);
                    VariableConstants.bundle = bundle;
                    VariableConstants.ltng = data.get("ltg");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Utility.printLog("LocationServiceeeeeeee11112221133");
                    Intent intent = new Intent("com.driver.intent.action.PUBNUB_MESSAGE1");
                    intent.putExtras(bundle);
                    // This assignment replaces the message field with the "ltg" value; the bundle
                    // already holds the original payload, so the broadcast carries both.
                    intent.putExtra("ltg", message = data.get("ltg"));
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Messagedata Notification Body: " + remoteMessage.getNotification().getBody());

        }

    }


    /**
     * True unless this app's process is in the foreground, as LocationService tells it.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        return LocationService.isApplicationSentToBackground(context);
    }


}
