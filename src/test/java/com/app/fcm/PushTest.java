/*
 * Robolectric tests that feed data maps to one FcmService instance and check what each action code
 * does, with the app in the foreground or the background as set by AppTestBase's foreground.
 * Action 7 fetches a booking and opens PopupActivity, and 420 and 111 show messages. Action 506
 * sends the driver's stored position and starts ForegroundService unless it is running, 10 cancels
 * the booking, and 22 changes the drop address. onTrip sets up a begun trip directly on the server
 * and in SessionManager, and openTrip reaches ArrivedActivity through MainActivity. shown finds
 * displayed dialogs by their message, so the checks do not depend on which alert is newest.
 */
package com.app.fcm;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.citycabs.ArrivedActivity;
import com.app.citycabs.MainActivity;
import com.app.citycabs.R;
import com.app.citycabs.SplashActivity;
import com.app.utility.ForegroundService;
import com.app.utility.PopupActivity;
import com.app.utility.SessionManager;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push host (FcmService.onMessageReceived) with the app in the foreground and the background. */
public class PushTest extends AppTestBase {

    @Test
    public void bookingPushFetchesBookingAndOpensPopup() {
        signIn(EMAIL, PASSWORD);
        long bid = server.book(EMAIL, "Pick St 1", 12.97, 77.59, "Drop St 2", 12.99, 77.61);
        foreground(true);
        // In the foreground, a booking push opens PopupActivity with no MainActivity step and
        // stores the booking in the session.
        push("action", "7", "bid", "" + bid, "PingId", "1");
        assertEquals(PopupActivity.class.getName(), nextStartedByApp().getComponent().getClassName());
        assertEquals("" + bid, session().getBookingDetail().getBid());

        push("action", "7", "bid", "" + bid, "PingId", "1");   // the same booking again
        push("action", "7", "PingId", "1");                    // no bid
        push("action", "7", "bid", "none", "PingId", "1");
        long bid2 = server.book(EMAIL, "Pick St 3", 12.97, 77.59, "Drop St 4", 12.99, 77.61);
        foreground(false);
        push("action", "7", "bid", "" + bid2, "PingId", "2");
        // In the background, the push first opens MainActivity, and PopupActivity follows.
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PopupActivity.class.getName(), nextStartedByApp().getComponent().getClassName());
        // Only two getBooking requests reach the server, so the repeated, missing and non-numeric
        // bids fetch nothing.
        assertEquals(2, server.received("/getBooking").size());
        assertEquals("" + bid2, session().getBookingDetail().getBid());
    }

    @Test
    public void adminMessagesShowOnHomeOrOpenTheApp() {
        foreground(false);
        push("action", "420", "payload", "Offer tonight");
        // When the driver is signed out and the app is in the background, an admin message opens
        // SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        signInWithVehicle();
        push("action", "420", "payload", "Fuel at half price");
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity shows the waiting message as an alert and clears it from the session.
        assertTrue(shows("Fuel at half price"));
        assertEquals("", session().getNotificationMessage());
        push("action", "111", "payload", "Update the app");
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        foreground(true);
        push("action", "420", "payload", "Airport queue is short");
        push("action", "111", "payload", "Service ends at midnight");
        // With the app in the foreground, both messages appear as alerts once the looper runs, and
        // no screen starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows("Airport queue is short"));
        assertTrue(shows("Service ends at midnight"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void locationPushPublishesPositionAndStartsTracking() {
        signIn(EMAIL, PASSWORD);
        session().setDriverCurrentLat("12.9716");
        session().setDriverCurrentLng("77.5946");
        push("action", "506");
        // The push sends the stored position: lt is the latitude string as stored, and the server
        // keeps the longitude.
        waitFor(() -> server.received("/updateDriverLocation").size() == 1);
        JsonObject sent = server.received("/updateDriverLocation").get(0);
        assertEquals("12.9716", sent.get("lt").getAsString());
        assertEquals(77.5946, server.driver(EMAIL).lng, 1e-9);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.labaih.foregroundservice.action.startforeground", started.getAction());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), ForegroundService.class);
        // Listing ForegroundService as running makes the next 506 send the position again without
        // starting the service a second time.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        push("action", "506");
        waitFor(() -> server.received("/updateDriverLocation").size() == 2);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void messageAndCancelPushesOnTripScreen() {
        long bid = onTrip();
        ArrivedActivity trip = openTrip();
        push("action", "420", "payload", "Road works on Main St");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows("Road works on Main St"));

        server.cancelByPassenger(bid);
        // On the trip screen, action 10 sets status 4 and shows the payload, and confirming it
        // returns to MainActivity.
        push("action", "10", "payload", "The passenger cancelled the booking");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, session().getAppointmentStatus());
        ok("The passenger cancelled the booking");
        assertEquals(MainActivity.class.getName(), nextStarted(trip).getComponent().getClassName());
    }

    @Test
    public void cancelPushInBackgroundShowsMessageOnHome() {
        server.cancelByPassenger(onTrip());
        foreground(false);
        push("action", "10", "payload", "The passenger cancelled the booking");
        assertEquals(4, session().getAppointmentStatus());
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shows("The passenger cancelled the booking"));

        session().setAppointmentStatus(6);
        // A push with no action key leaves status 6 unchanged and starts no screen.
        push("payload", "No action");
        assertEquals(6, session().getAppointmentStatus());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void dropPushOnTripScreenUpdatesDropAddress() {
        long bid = onTrip();
        ArrivedActivity trip = openTrip();
        // The drop change is made on the server too, matching the push's adr and its "lat,lng"
        // ltg.
        server.changeDrop(bid, "New Drop 5", 13.01, 77.63);
        push("action", "22", "adr", "New Drop 5", "ltg", "13.01,77.63");
        shadowOf(Looper.getMainLooper()).idle();
        ok(trip.getString(R.string.dropAdrsCheck));
        assertEquals("New Drop 5", ((TextView) trip.findViewById(R.id.tv_passengerfulladdress)).getText().toString());
    }

    @Test
    public void dropPushInBackgroundShowsUpdateOnTripScreen() {
        long bid = onTrip();
        server.changeDrop(bid, "New Drop 5", 13.01, 77.63);
        foreground(false);
        push("action", "22", "adr", "New Drop 5", "ltg", "13.01,77.63");
        // The background push opens MainActivity; the trip screen then reached through openTrip
        // shows the confirm alert.
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        ArrivedActivity trip = openTrip();
        ok(trip.getString(R.string.dropAdrsCheck));
        assertEquals("New Drop 5", ((TextView) trip.findViewById(R.id.tv_passengerfulladdress)).getText().toString());
    }

    /** A begun trip for the signed-in driver, as the server and session keep it; returns its bid. */
    private static long onTrip() {
        signInWithVehicle();
        long bid = server.book(EMAIL, "Pick St 1", 12.97, 77.59, "Drop St 2", 12.99, 77.61);
        // The booking, the driver's current booking and the session status are all set to 8, so
        // the app sees a trip under way without any slider being driven.
        server.booking(bid).status = 8;
        server.driver(EMAIL).bookingId = bid;
        session().setAppointmentStatus(8);
        return bid;
    }

    /** Opens MainActivity, whose Home tab opens the trip screen of the booking. */
    private static ArrivedActivity openTrip() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent trip = nextStarted(main.get());
        assertEquals(ArrivedActivity.class.getName(), trip.getComponent().getClassName());
        // MainActivity is paused and stopped before the trip screen is built, as when one screen
        // replaces another.
        main.pause().stop();
        ArrivedActivity arrived = Robolectric.buildActivity(ArrivedActivity.class, trip).setup().get();
        // drops its permission request (granted location would reach addGpsStatusListener, which
        // Robolectric refuses above API 30)
        shadowOf(app()).clearNextStartedActivities();
        return arrived;
    }

    /** The push host's one service instance, as it hands each message to. */
    private FcmService fcm;

    private void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // keyValues alternate key and value, so the count must be even.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        // The service is built once per test instance, and JUnit makes a new instance for each
        // test, so every test starts with a fresh FcmService.
        if (fcm == null) fcm = Robolectric.buildService(FcmService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage("/topics/driver", data, null));
    }

    private static Intent nextStartedByApp() {
        final Intent[] next = new Intent[1];
        // Waits until the app has started an activity; getNextStartedActivity also removes it from
        // the queue.
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static AlertDialog shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matches showing AlertDialogs by exact message; String.valueOf turns a null message
            // into "null".
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        // Returns null when no showing alert has that message; shows() turns this into false,
        // while ok() then fails on the null.
        return null;
    }

    private static void ok(String message) {
        shown(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs the work the button posted, such as starting MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(String message) {
        return shown(message) != null;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SessionManager session() {
        // A new SessionManager is made over the application on each call.
        return new SessionManager(app());
    }
}
