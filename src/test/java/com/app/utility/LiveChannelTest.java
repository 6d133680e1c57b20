/*
 * Robolectric tests that run the driver's live channel against the test server. Before each test
 * the LocationService is brought online, and after each test it is destroyed. A ForegroundService
 * started inside a test publishes simulated GPS fixes to /updateDriverLocation once per publish
 * interval. Messages the server publishes on the listener channel come back as alert dialogs,
 * broadcasts, a notification or an activity start, depending on the message code and on whether a
 * screen is in front. The service and listener fields are set by online() before each test.
 */
package com.app.utility;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.app.AppTestBase;
import com.app.citycabs.ArrivedActivity;
import com.app.citycabs.MainActivity;
import com.app.citycabs.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.app.utility.BookingRequestTest.accept;
import static com.app.utility.BookingRequestTest.book;
import static com.app.utility.BookingRequestTest.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveChannelTest extends AppTestBase {
    /**
     * PUSH and CANCEL are the broadcast actions the tests filter on; FG is the prefix to which the
     * ForegroundService actions startforeground and stopforeground are appended.
     */
    private static final String PUSH = "com.towtray.driver.push", CANCEL = "com.driver.intent.action.PUBNUB_MESSAGE1",
            FG = "com.labaih.foregroundservice.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);
    private ServiceController<LocationService> service;
    private String listener;

    @Before
    public void online() {
        service = BookingRequestTest.online();
        // Read only after online() returns; the server publishes every test message to this
        // channel.
        listener = session.getListenerChannel();
    }

    @After
    public void offline() {
        // A test that destroys the service itself sets it to null, so it is not destroyed twice.
        if (service != null) service.destroy();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> out = new ArrayList<>();
        // A copy is iterated so a broadcast added while the loop runs cannot break it; matches
        // keep send order, so index 0 is the earliest.
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) if (action.equals(i.getAction())) out.add(i);
        return out;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** ForegroundService started as HomeFrag starts it, with GPS on and permitted. */
    private ServiceController<ForegroundService> tracking() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildService(ForegroundService.class, new Intent(app, ForegroundService.class).setAction(FG + "startforeground"))
                .create().startCommand(0, 1);
    }

    /** The driver moves; one publish interval later the server has the n-th position report. */
    private JsonObject moveAndPublish(double lat, double lng, int n) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs one publish interval of main-looper time, so the position report scheduled for it
        // is sent.
        ShadowLooper.idleMainLooper((long) session.getPubnubScheduleInterval(), TimeUnit.MILLISECONDS);
        // n counts all reports since the test began: the second move in a test passes 2 and gets
        // back the report at index 1.
        waitFor(() -> server.received("/updateDriverLocation").size() == n);
        assertEquals(lat, session.getDriverCurrentLat(), 0);
        assertEquals(lat + "," + lng, server.driver(EMAIL).lat + "," + server.driver(EMAIL).lng);
        return server.received("/updateDriverLocation").get(n - 1);
    }

    @Test
    public void tripScreenGetsServerMessagesAndServerSeesDriverMove() {
        long bid = book();
        ArrivedActivity trip = accept(Robolectric.buildActivity(PopupActivity.class, startedActivity()).setup().get());

        ServiceController<ForegroundService> fg = tracking();
        // With a booking accepted the report carries code 6, the booking id and the passenger's
        // channel, unlike the idle code 4 report, which has no booking fields.
        JsonObject sent = moveAndPublish(12.95, 77.57, 1);
        assertEquals("6", sent.get("a").getAsString());
        assertEquals("" + bid, sent.get("bid").getAsString());
        assertEquals(server.booking(bid).passengerChannel, sent.get("pas_chn").getAsString());
        moveAndPublish(12.96, 77.58, 2);
        fg.destroy();

        server.publish(listener, "{\"a\":14}");
        String alert = trip.getString(R.string.also_on_second);
        // Delivery is asynchronous, so the test polls until the latest dialog shows the
        // also_on_second text for message code 14.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && alert.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void idlePositionIsPublishedEachIntervalUntilOffline() {
        ServiceController<ForegroundService> fg = tracking();
        JsonObject sent = moveAndPublish(12.9, 77.5, 1);
        assertEquals("4", sent.get("a").getAsString());
        assertFalse(sent.has("bid") || sent.has("pas_chn"));
        assertEquals(EMAIL, sent.get("e_id").getAsString());
        assertEquals(server.driver(EMAIL).channel, sent.get("chn").getAsString());
        moveAndPublish(12.91, 77.51, 2);

        fg.withIntent(new Intent(app, ForegroundService.class).setAction(FG + "stopforeground")).startCommand(0, 2);
        ShadowLooper.idleMainLooper(3 * (long) session.getPubnubScheduleInterval(), TimeUnit.MILLISECONDS);
        waitFor(() -> OkHttp3Connection.CLIENT.dispatcher().runningCallsCount() == 0);
        // Three more intervals pass and in-flight OkHttp calls drain first, so a report sent after
        // the stop would raise the count above 2.
        assertEquals(2, server.received("/updateDriverLocation").size());

        assertEquals("M_" + session.getMID(), service.get().getPubnubInstance().getConfiguration().getUuid());
        // Destroying the LocationService must leave the instance from getPubnubInstance with no
        // subscribed channels; the field is then nulled so offline() skips it.
        service.destroy();
        assertTrue(service.get().getPubnubInstance().getSubscribedChannels().isEmpty());
        service = null;
    }

    @Test
    public void passengerCancelReplacesVisiblePopupOrNotifies() {
        long bid = book();
        ActivityController<PopupActivity> popup = Robolectric.buildActivity(PopupActivity.class, startedActivity()).setup();
        service.startCommand(0, 2);   // a second start adds no second listener
        // A passenger cancel while the popup is in front restarts MainActivity with the task
        // cleared and sends one CANCEL broadcast limited to this package.
        server.cancelByPassenger(bid);
        Intent main = startedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        waitFor(() -> broadcasts(CANCEL).size() == 1);
        assertEquals(app.getPackageName(), broadcasts(CANCEL).get(0).getPackage());
        assertEquals(4, session.getAppointmentStatus());

        popup.pause();
        // With the popup paused, code 10 sent as a string still gives a CANCEL broadcast but
        // starts no activity.
        server.publish(listener, "{\"a\":\"10\"}");
        waitFor(() -> broadcasts(CANCEL).size() == 2);
        assertNull(shadowOf(app).getNextStartedActivity());

        foreground(false);
        // With the app in the background, code 10 gives a notification with the md_cancel_ride
        // text and no further broadcast, so the count stays 2.
        server.publish(listener, "{\"a\":10}");
        waitFor(() -> notifications().size() == 1);
        assertEquals(app.getString(R.string.md_cancel_ride), notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, broadcasts(CANCEL).size());
    }

    @Test
    public void tipShowsOncePerBookingAndFiftyIsBroadcast() {
        server.publish(listener, "{\"a\":9,\"msg\":\"Tip one\"}");
        waitFor(() -> "Tip one".equals(VariableConstants.TIP_MESSAGE));
        server.publish(listener, "{\"a\":\"51\",\"bid\":\"99\",\"PingId\":\"1\"}");
        server.publish(listener, "{\"a\":9,\"msg\":\"Tip two\"}");
        server.publish(listener, "{\"a\":9,\"msg\":\"Tip three\"}");
        server.publish(listener, "{\"a\":50,\"message\":\"Hello drivers\"}");
        // The test expects only one PUSH broadcast from the three code 9 tips, with action "9";
        // the code 50 message gives the second, carrying its text, and TIP_MESSAGE ends as the
        // last tip.
        waitFor(() -> broadcasts(PUSH).size() == 2);
        assertEquals("9", broadcasts(PUSH).get(0).getStringExtra("action"));
        assertEquals("Hello drivers", broadcasts(PUSH).get(1).getStringExtra("message"));
        assertEquals("Tip three", VariableConstants.TIP_MESSAGE);
    }
}
