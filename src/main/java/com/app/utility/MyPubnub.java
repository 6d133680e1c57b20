/*
 * Lazily builds a single PubNub client from the publish and subscribe keys and driver id held in
 * SessionManager. It sends booking-status messages to a passenger's channel. The configuration is
 * read once, on the first getInstance, so keys stored later do not reach the existing client. When
 * citycabs.server is set, the client uses that host and port without TLS.
 */
package com.app.utility;

import android.content.Context;

import com.google.gson.JsonObject;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

/**
 * One PubNub client for the screens, configured like LocationService's own client.
 */
public class MyPubnub {

    /**
     * Process-wide instance, created only by getInstance since the constructor is private.
     */
    private static MyPubnub instance;
    private final PubNub pubnub;

    private MyPubnub(Context context) {
        SessionManager session = new SessionManager(context);
        PNConfiguration config = new PNConfiguration();
        config.setPublishKey(session.getPUBKEY());
        config.setSubscribeKey(session.getSUBKEY());
        // The uuid is "M_" followed by the stored driver id. Presence times out after 30 s, with a
        // heartbeat every 10 s.
        config.setUuid("M_" + session.getMID());
        config.setPresenceTimeoutWithCustomInterval(30, 10);
        if (OkHttp3Connection.pubnubOrigin() != null) {
            config.setOrigin(OkHttp3Connection.pubnubOrigin());
            config.setSecure(false);
        }
        pubnub = new PubNub(config);
    }

    /**
     * Synchronized, so concurrent first calls build only one client; using the application context
     * keeps the instance from holding on to an activity.
     */
    public static synchronized MyPubnub getInstance(Context context) {
        if (instance == null) {
            instance = new MyPubnub(context.getApplicationContext());
        }
        return instance;
    }

    public PubNub getPubnubInstance() {
        return pubnub;
    }

    /** Tells the passenger on channel chn the new status of booking bid. */
    public void publishOrderStatus(String bid, final String chn, String dt, String status) {
        // Without a passenger channel nothing is sent, and only a log line records the skipped
        // booking.
        if (chn == null || chn.isEmpty()) {
            Utility.printLog("MyPubnub no passenger channel for booking " + bid);
            return;
        }
        JsonObject message = new JsonObject();
        // A numeric status goes out as a JSON number, so "9" becomes 9; non-numeric text goes out
        // as a string, so receivers must accept both forms.
        try {
            message.addProperty("a", Integer.parseInt(status));
        } catch (NumberFormatException e) {
            message.addProperty("a", status);
        }
        message.addProperty("bid", bid);
        message.addProperty("dt", dt);
        Utility.printLog("MyPubnub publish " + message + " on " + chn);
        // Asynchronous; the outcome is only logged, so a failed publish is neither retried nor
        // reported to the caller.
        pubnub.publish().channel(chn).message(message).async(new PNCallback<PNPublishResult>() {
            @Override
            public void onResponse(PNPublishResult result, PNStatus status) {
                Utility.printLog("MyPubnub publish on " + chn + " error=" + status.isError());
            }
        });
    }
}
