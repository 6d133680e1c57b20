/*
 * Runs a background service that holds one PubNub client, subscribes it to the driver's listener
 * channel from the session, and turns each incoming JSON message into app state, broadcasts,
 * activity launches or a status-bar notification. A start command builds the configuration from
 * session keys, creates the client and attaches a single listener, and later starts reuse that
 * client. The listener keys every message on its "a" field and writes shared fields of
 * VariableConstants and SessionManager. It checks PopupActivity.isVisible and the process
 * importance to choose between foreground broadcasts and background notifications or launches.
 * Destroying the service, which removing its task also does, ends the subscription.
 */
package com.app.utility;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.app.citycabs.ArrivedActivity;
import com.app.citycabs.MainActivity;
import com.app.citycabs.R;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.Arrays;

import org.json.JSONObject;

public class LocationService extends Service {
    /**
     * Recreated on every start command, so it reflects the session as currently stored.
     */
    private SessionManager sessionMgr;
    /**
     * Null until the first start command; once set, it is what makes later starts return early.
     */
    private PubNub pubNub;
    private PNConfiguration pnConfiguration;

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sessionMgr = new SessionManager(this);
        // A repeated start keeps the running client, its subscription and its one listener.
        if (pubNub != null) {
            return START_NOT_STICKY;
        }
        // Order matters: the configuration and subscribe() both read sessionMgr, which must
        // already be set above.
        pnConfiguration = getPubnubConfiguration();
        pubNub = getPubnubInstance();
        subscribe();
        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // another start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception here is swallowed, including when the client was never created because
            // no start command arrived.
            // Leaves every channel: a log out has already cleared the listener channel from the session.
            pubNub.unsubscribeAll();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("LocationService", "onTaskRemoved called");
        // stopSelf leads to onDestroy, which unsubscribes, so swiping the app away also stops
        // listening.
        stopSelf();
    }

    /**
     * Reads the keys and member id from the session, so it needs sessionMgr to be set. The UUID is
     * "M_" followed by that id, and presence uses a 30-second timeout with a 10-second heartbeat
     * interval. When OkHttp3Connection supplies an origin, the client targets it with the secure
     * flag off; otherwise neither is set here.
     */
    private PNConfiguration getPubnubConfiguration() {
        PNConfiguration pnConfig = new PNConfiguration();
        pnConfig.setPublishKey(sessionMgr.getPUBKEY());
        pnConfig.setSubscribeKey(sessionMgr.getSUBKEY());
        pnConfig.setUuid("M_" + sessionMgr.getMID());
        pnConfig.setPresenceTimeoutWithCustomInterval(30, 10);
        if (OkHttp3Connection.pubnubOrigin() != null) {
            pnConfig.setOrigin(OkHttp3Connection.pubnubOrigin());
            pnConfig.setSecure(false);
        }
        return pnConfig;
    }

    /**
     * Lazily creates the client once; synchronized so two concurrent callers cannot each build
     * one. Building the configuration here reads sessionMgr, which only onStartCommand assigns.
     */
    public synchronized PubNub getPubnubInstance() {
        if (pubNub == null) {
            if (pnConfiguration == null) {
                pnConfiguration = getPubnubConfiguration();
            }
            pubNub = new PubNub(pnConfiguration);
        }
        return pubNub;
    }

    // Show notification on status bar
    @SuppressWarnings("deprecation")
    private void sendNotification(String msg,String pubAction) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, msg, when);

        String title = getString(2131165284);
        Intent notificationIntent;
        if ("15".equals(pubAction)) {
            notificationIntent = new Intent(this, PopupActivity.class);
        }else if ("16".equals(pubAction)) {
            notificationIntent = new Intent(this, ArrivedActivity.class);
        } else {
            notificationIntent = new Intent(this, MainActivity.class);
        }
        notificationIntent.putExtra("Type", "1");
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target screen instead of
        // stacking a new one on top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT
                | PendingIntent.FLAG_UPDATE_CURRENT);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Bitmap icon1 = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_launcher);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(msg);
        bigStyle.setBigContentTitle(title);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(intent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(title).setAutoCancel(true)
                .setContentText(msg).setLargeIcon(icon1).setStyle(bigStyle);
        // The ringtone is addressed by its raw resource id through an android.resource URI.
        mBuilder.setSound(Uri.parse("android.resource://"
                + getPackageName() + "/" + R.raw.phone_ringing));
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());
    }


    // Subscribe to the listener channel and handle incoming messages
    private void subscribe() {
        Utility.printLog("LocationService", "PK subscribe()");
        try {
            pubNub.subscribe().
                    withPresence().
                    channels(Arrays.asList(sessionMgr.getListenerChannel()))
                    .execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pubNub.addListener(new SubscribeCallback() {
            @Override
            public void status(PubNub pubnub, PNStatus status) {
                // An unexpected disconnect is retried only when a network is available; a timeout
                // further down is retried without that check.
                if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                    if (Utility.isNetworkAvailable(LocationService.this)) {
                        pubNub.reconnect();
                    }
                    // This event happens when radio / connectivity is lost
                } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
                    Utility.printLog("LocationService", "subscribe() PNConnectedCategory :");
                } else if (status.getCategory() == PNStatusCategory.PNReconnectedCategory) {
                    Utility.printLog("LocationService", "subscribe() PNReconnectedCategory :");
                } else if (status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory) {
                    Utility.printLog("LocationService", "subscribe() PNDecryptionErrorCategory :");
                } else if (status.getCategory() == PNStatusCategory.PNTimeoutCategory) {
                    Utility.printLog("LocationService", "subscribe() PNConnectedCategory :");
                    pubnub.reconnect();
                }
            }

            @Override
            public void message(PubNub pubnub, PNMessageResult message) {


                Utility.printLog("LocationService", "message " + message.getMessage().toString());

                try {
                    // The payload is turned back into text and parsed, so it must be a JSON
                    // object; anything else throws, and the catch below drops the message.
                    JSONObject jsonObject = new JSONObject(String.valueOf(message.getMessage()));

                    // Computed once per message and shared by every branch below.
                    boolean isAppInBackground = isApplicationSentToBackground(LocationService.this);


                    // The action code of every message is stored, including codes no branch
                    // handles. The checks below are separate ifs, so each message runs through all
                    // of them; a missing "a" key throws here and skips them all.
                    VariableConstants.TIPA = jsonObject.get("a").toString();

                    // The tip broadcast goes out only while TIP_FLAG is set. A booking request (11
                    // or 51) sets it, and the first tip after that clears it, so later tips only
                    // update TIP_MESSAGE.
                    if (jsonObject.get("a").toString().equals("9")) {//update tip message
                        VariableConstants.TIP_MESSAGE =jsonObject.get("msg").toString();
                        if (VariableConstants.TIP_FLAG){
                            VariableConstants.TIP_FLAG =false;
                            Intent intent1 = new Intent("com.towtray.driver.push");
                            intent1.putExtra("action", "9");
                            intent1.setPackage(getPackageName());
                            sendBroadcast(intent1);
                        }
                    }




                    // Matches "a" as the string "10" or the number 10, because getString also
                    // turns a number into text. Status 4 is stored before either path runs. In the
                    // foreground, a visible request popup is replaced by the main screen in a
                    // fresh task, and then the raw message is broadcast.
                    if ("10".equals(jsonObject.getString("a")) || jsonObject.get("a").equals(10)) {//if "a":10 In background notification and if "a":10 in foreground ride cancellation alert

                        Utility.printLog("LocationServiceeeeeeee");
                        sessionMgr.setAppointmentStatus(4);
                        if (isAppInBackground) {
                            sendNotification(getResources().getString(R.string.md_cancel_ride), "10");
                        } else {
                            if (PopupActivity.isVisible) {
                                Intent intent1 = new Intent(LocationService.this, MainActivity.class);
                                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                LocationService.this.startActivity(intent1);
                            }

                            Utility.printLog("LocationServiceeeeeeee1111");
                            Intent intent = new Intent("com.driver.intent.action.PUBNUB_MESSAGE1");
                            intent.putExtra("MESSAGE_PUBNUB", message.getMessage().toString());
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }
                    }

                    // A message with no "message" key throws here, and the checks after this one
                    // are skipped for it.
                    if (jsonObject.get("a").toString().equals("50")) {
                        Intent intent = new Intent("com.towtray.driver.push");
                        intent.putExtra("action", "50");
                        intent.putExtra("message", jsonObject.get("message").toString());
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);

                    }

                    // Matches "a" as 11 in string or number form, or as the string "51".
                    if ("11".equals(jsonObject.getString("a")) || "51".equals(jsonObject.get("a"))) {//booking request

                        VariableConstants.TIP_FLAG =true;
                        Utility.printLog("LocationService", " LocationService PubNub subscribe sendResponsePubnub :" + jsonObject.get("a"));


                        String bookingId = (String) jsonObject.get("bid");

                        Utility.printLog("LocationService", " LocationService PubNub subscribe successCallback  try bookingId: " + bookingId);
                        // Fetches booking details only when this bid differs from the last one the
                        // session recorded as fetched, so a repeated request for the same bid does
                        // nothing.
                        if (sessionMgr.getmGetBookingApiLastBid() != jsonObject.getLong("bid")) {
                            GetBookingHelper getBookingHelper = new GetBookingHelper(LocationService.this);
                            getBookingHelper.mGetBooking(jsonObject.getLong("bid"), jsonObject.getString("PingId"));
                        }
                    }

                    if ("16".equals(jsonObject.get("a")) || jsonObject.get("a").equals(16)) {//drop location update

                        String address = (String) jsonObject.get("adr");
                        // ltg holds "lat,lng": for example "12.9,77.6" splits into "12.9" and
                        // "77.6". Without a comma, latlong[1] throws after the address and
                        // latitude are saved, so the longitude is not stored.
                        String latlong[] = ((String) jsonObject.get("ltg")).split(",");

                        sessionMgr.setDropAdr(address);
                        sessionMgr.setDropLat(latlong[0]);
                        sessionMgr.setDropLong(latlong[1]);

                        VariableConstants.address = address;
                        VariableConstants.ltng = (String) jsonObject.get("ltg");
                        // In the background, MainActivity is launched as a new task (its Home tab
                        // reopens the trip screen), flagged so it knows the drop location changed.
                        if (isAppInBackground) {
                            VariableConstants.booleanLocationUpdated = true;
                            Intent intent1 = new Intent(LocationService.this, MainActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            LocationService.this.startActivity(intent1);
                        } else {
                            Intent intent = new Intent("com.driver.ziride.intent.action.PUBNUB_MESSAGE");
                            intent.putExtra("MESSAGE_PUBNUB", message.getMessage().toString());
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }
                    }


                    // getInt accepts "14" or 14. A non-numeric code throws here after all earlier
                    // checks have run, and the catch drops it. Unlike the "10" branch, this one
                    // leaves the appointment status unchanged.
                    if (jsonObject.getInt("a") == 14) {//cancel case
                        if (isAppInBackground) {
                            sendNotification(getResources().getString(R.string.md_cancel_ride), "10");
                        } else {
                            Intent intent = new Intent("com.driver.ziride.intent.action.PUBNUB_MESSAGE");
                            intent.putExtra("MESSAGE_PUBNUB", message.getMessage().toString());
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {
                Utility.printLog("MyPubnubTest LocationService", "presence " + presence.getEvent());
            }


        });
    }



    /**
     * True unless this app's process is in the foreground (one of its activities on top).
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // Fills in the importance of this app's own process, which is then compared with the
        // foreground level.
        ActivityManager.getMyMemoryState(process);
        return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
