/*
 * End-to-end Robolectric tests of the trip screen, ArrivedActivity, against the shared stub
 * server. openTrip signs in, books a ride, and accepts it through PopupActivity and MainActivity;
 * it leaves the screen at status 6 with bid and arrived set for the test. advance then slides to 7
 * (at pick-up) and 8 (passenger on board), and the drop slider ends the trip at 11. Tests cover
 * the timer, distance and slow-speed time, error replies from a throwaway HTTP server, drop
 * changes and cancels arriving through LocationService or FcmService, and the call, navigation and
 * cancel buttons. The system property citycabs.server selects the server the app calls, and each
 * place that changes it sets it back to server.origin().
 */
package com.app.citycabs;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.fcm.FcmService;
import com.app.utility.ForegroundService;
import com.app.utility.GetBookingHelper;
import com.app.utility.LocationService;
import com.app.utility.PopupActivity;
import com.app.utility.SessionManager;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Booking id that openTrip creates; advance and the assertions look up the server's booking by
     * it.
     */
    private long bid;
    /**
     * Intent that opened the trip screen, kept so a second ArrivedActivity can be built for the
     * same booking.
     */
    private Intent arrived;

    @Test
    public void acceptedBookingIsDrivenToItsInvoice() {
        ActivityController<ArrivedActivity> trip = openTrip();
        ArrivedActivity a = trip.get();
        assertEquals("1 Pick St", text(a, R.id.tv_passengerfulladdress));
        // At status 7 the driver is at the pick-up: the cancel button is shown and the trip timer
        // is hidden.
        advance(a, R.id.seek, 7);
        shows(a, R.string.at_pick_up, R.string.slide_to_begin, View.VISIBLE, View.GONE);
        // The server must have stored a non-empty route for status 7.
        assertTrue(server.booking(bid).routes.get(7).size() > 0);
        advance(a, R.id.seek, 8);
        shows(a, R.string.pob, R.string.on_the_up, View.GONE, View.VISIBLE);
        // The actual pick-up latitude is the fix that openTrip reported, 52.52.
        assertEquals(52.52, server.booking(bid).actualPickLat, 1e-9);
        assertEquals("9 Drop Ave", text(a, R.id.tv_passengerfulladdress));

        // The two fixes move along one meridian by 0.009° of latitude in total, about 1000.7 m;
        // the checks below expect " 1.00 Km" on screen and 1000.75 m on the server.
        move(52.5245, 13.405);
        move(52.529, 13.405);
        int counted = seconds(a);
        idle(3500);
        // Idling the main looper for 3.5 s must advance the timer by at least 3 whole seconds.
        assertTrue(seconds(a) >= counted + 3);
        counted = seconds(a);
        // Ten seconds pass while the screen is stopped. After it resumes, the timer must exceed
        // the value read before, and the GpsStatusShadow's gps collection must hold exactly one
        // entry.
        trip.pause().stop();
        idle(10000);
        trip.start().resume();
        assertEquals(1, ((GpsStatusShadow) Shadow.extract(a.getSystemService(Context.LOCATION_SERVICE))).gps.size());
        move(52.529, 13.405);
        assertTrue(seconds(a) > counted);
        idle(2000);
        Location fast = new Location(LocationManager.GPS_PROVIDER);   // 18 km/h, above the 10 km/h limit
        fast.setLatitude(52.529);
        fast.setLongitude(13.405);
        fast.setSpeed(5);
        fast.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fast);
        // The slow-speed time is read after the fast fix and must be unchanged 3 s later, so time
        // above the limit is not counted.
        String slow = session.getSpeedTime();
        idle(3000);
        assertEquals(slow, session.getSpeedTime());
        assertEquals(" 1.00 Km", text(a, R.id.tv_distance));

        System.setProperty("citycabs.server", "http://127.0.0.1:1");   // neither geocoder gives an address
        slide(a, R.id.seek1);
        // The failed drop attempt must close its dialog and return the drop slider to 0, which
        // leaves the trip open for the retry below.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && ((SeekBar) a.findViewById(R.id.seek1)).getProgress() == 0);
        System.setProperty("citycabs.server", server.origin());
        slide(a, R.id.seek1);
        Intent main = nextStarted(a);
        is(MainActivity.class, main);
        // Status 11 marks the ended trip on the server; the drop address carries the last fix's
        // coordinates to five decimals.
        assertEquals(11, server.booking(bid).status);
        assertEquals("Point 52.52900, 13.40500", server.booking(bid).dropAddress);
        assertEquals(1000.75, server.booking(bid).distanceMetres, 0.01);
        assertTrue(server.booking(bid).speedLimitSeconds > 0);
        // The passenger's channel P_501 still holds only the two messages for statuses 7 and 8.
        assertEquals(2, server.published("P_501").size());
        assertEquals("1.00", session.getInvoice().getTripDistance());
        // The stored drop time must compare equal to or after the pick-up time.
        assertTrue(session.getdropuptime().compareTo(session.getpickuptime()) >= 0);
        // MainActivity, built from the Intent that the drop started, goes on to InvoiceActivity1.
        is(InvoiceActivity1.class, nextStarted(Robolectric.buildActivity(MainActivity.class, main).setup().get()));
    }

    @Test
    public void sliderRepliesTakeTheirBranches() throws Exception {
        ArrivedActivity a = openTrip().get();
        SeekBar seek = a.findViewById(R.id.seek);
        // Progress 60 is released short of the end, so the slider snaps back to 0; the later check
        // shows this sent no status update.
        seek.setProgress(60);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(0, seek.getProgress());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the slide is refused with the net_not_avail alert and no request
        // is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        slide(a, R.id.seek);
        assertEquals(0, seek.getProgress());
        assertEquals(a.getString(R.string.net_not_avail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(cm).setActiveNetworkInfo(online);
        assertTrue(server.received("/services.php/updateApptStatus").isEmpty());

        // A reply with errFlag 1 and errNum 75 shows an alert titled connection_time_out, with
        // errMsg as its message.
        reply(a, "{\"errFlag\":\"1\",\"errNum\":\"75\",\"errMsg\":\"Upstream timed out\"}");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.connection_time_out), shadowOf(alert).getTitle());
        assertEquals("Upstream timed out", shadowOf(alert).getMessage());
        // A reply with errFlag 2 shows errMsg as a toast, resets the slider and leaves the stored
        // status at 6.
        reply(a, "{\"errFlag\":\"2\",\"errNum\":\"3\",\"errMsg\":\"Try again later\"}");
        assertEquals("Try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(0, seek.getProgress());
        assertEquals(6, session.getAppointmentStatus());

        // Once the passenger has cancelled, a slide sends the driver to MainActivity in a cleared
        // task.
        server.cancelByPassenger(bid);
        slide(a, R.id.seek);
        Intent main = nextStarted(a);
        is(MainActivity.class, main);
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // A token the server no longer matches signs the driver out to SplashActivity, with the
        // session-expired toast and an empty stored token.
        server.driver(EMAIL).token = "signed-in-elsewhere";
        slide(a, R.id.seek);
        is(SplashActivity.class, nextStarted(a));
        assertEquals("Session expired, please log in again", ShadowToast.getTextOfLatestToast());
        assertEquals("", session.getSessionToken());
    }

    @Test
    public void passengerChangesTheDropAddress() {
        ArrivedActivity a = openTrip().get();
        advance(a, R.id.seek, 7);
        advance(a, R.id.seek, 8);
        ServiceController<LocationService> pubnub = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        FcmService fcm = Robolectric.buildService(FcmService.class).create().get();
        // No push is sent here, so the app must learn of the server-side drop change by itself
        // while LocationService runs.
        untilSeen(() -> server.changeDrop(bid, "2 Pub Rd", 52.531, 13.421));
        confirmDrop(a, "2 Pub Rd");
        // The same change sent as FCM action 22 carries the address in adr and "lat,lng" in ltg;
        // idle(0) runs the posted work before confirmDrop checks the alert.
        fcm.onMessageReceived(push("22", "adr", "3 Push Rd", "ltg", "52.532,13.422"));
        idle(0);
        confirmDrop(a, "3 Push Rd");

        // With the app in the background, each drop change opens MainActivity first, and reopen
        // follows it to a new trip screen that shows the alert.
        foreground(false);
        fcm.onMessageReceived(push("22", "adr", "4 Push Rd", "ltg", "52.533,13.423"));
        confirmDrop(reopen(), "4 Push Rd");
        untilSeen(() -> server.changeDrop(bid, "5 Pub Rd", 52.534, 13.424));
        confirmDrop(reopen(), "5 Pub Rd");
        pubnub.destroy();
    }

    @Test
    public void passengerCancelsTheTrip() {
        ActivityController<ArrivedActivity> first = openTrip();
        // Action 10 cancels from the push alone: the status becomes 4 and the open screen shows
        // the payload as its alert.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(push("10", "payload", "Cancelled"));
        idle(0);
        assertEquals(4, session.getAppointmentStatus());
        leaveFor(first.get(), "Cancelled");
        first.pause().stop().destroy();

        // A second trip screen for the same booking, which now learns of changes only through
        // LocationService.
        ArrivedActivity a = Robolectric.buildActivity(ArrivedActivity.class, arrived).setup().get();
        ServiceController<LocationService> pubnub = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        untilSeen(() -> server.cancelByPassenger(bid));
        // untilSeen stopped on an alert, not on a started screen.
        assertNull(shadowOf(app).peekNextStartedActivity());
        leaveFor(a, a.getString(R.string.book_cancelled_by_cust));
        pubnub.destroy();
    }

    @Test
    public void driverCallsNavigatesAndCancels() {
        ActivityController<ArrivedActivity> trip = openTrip();
        ArrivedActivity a = trip.get();
        a.findViewById(R.id.rl_navWaze).performClick();
        // While the status is still 6, Waze navigation targets the pick-up at 52.521,13.406.
        assertEquals("waze://?ll=52.521,13.406&navigate=yes", nextStarted(a).getDataString());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        a.findViewById(R.id.iv_phone).performClick();
        // The call needs CALL_PHONE and the positive button of a confirm dialog before ACTION_CALL
        // starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = nextStarted(a);
        assertEquals(Intent.ACTION_CALL + " tel:+15550100", call.getAction() + " " + call.getDataString());

        advance(a, R.id.seek, 7);
        a.findViewById(R.id.tv_cancel).performClick();
        Intent cancel = nextStarted(a);
        is(CancelActivity.class, cancel);
        // The booking id travels to CancelActivity as a String extra named bid.
        assertEquals("" + bid, cancel.getStringExtra("bid"));

        // With overlay permission granted, opening Google Maps also starts ShortCutService; at
        // status 7 the route runs from the current fix to the drop, at six decimals.
        ShadowSettings.setCanDrawOverlays(true);
        a.findViewById(R.id.rl_navGMap).performClick();
        Intent maps = nextStarted(a);
        assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());
        assertEquals("http://maps.google.com/maps?saddr=52.520000,13.405000&daddr=52.530000,13.420000", maps.getDataString());
        Intent overlay;
        // getNextStartedService removes each Intent it returns, so the loop skips other started
        // services until it reaches the ShortCutService one; if none is left it gets null and the
        // test fails.
        do {
            overlay = shadowOf(app).getNextStartedService();
        } while (!ShortCutService.class.getName().equals(overlay.getComponent().getClassName()));
        ShortCutService shortcut = Robolectric.buildService(ShortCutService.class, overlay).create().get();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ShortCutService.class);
        // Listing ShortCutService as running lets the resumed trip screen find it; the assert
        // shows the service called stopSelf.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        trip.pause().resume();
        assertTrue(shadowOf(shortcut).isStoppedBySelf());

        CancelActivity c = Robolectric.buildActivity(CancelActivity.class, cancel).setup().get();
        // Submitting with no reason checked only shows the scr_choose_reason toast.
        c.findViewById(R.id.btn_cancel_submit).performClick();
        assertEquals(c.getString(R.string.scr_choose_reason), ShadowToast.getTextOfLatestToast());
        ((ListView) c.findViewById(R.id.lv_cancel_reasons)).setItemChecked(1, true);
        // With reason 1 checked, the booking ends at status 4 holding that reason's text, and the
        // driver returns to MainActivity in a cleared task.
        c.findViewById(R.id.btn_cancel_submit).performClick();
        Intent main = nextStarted(c);
        is(MainActivity.class, main);
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(4, server.booking(bid).status);
        assertEquals(c.getResources().getStringArray(R.array.cancel_reasons)[1], server.booking(bid).cancelReason);
        assertEquals(4, session.getAppointmentStatus());
    }

    /** Signs in, books, accepts in PopupActivity and opens the trip screen as MainActivity does. */
    private ActivityController<ArrivedActivity> openTrip() {
        signInWithVehicle();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The starting fix, 52.52,13.405, is the driver's position when the booking is made.
        move(52.52, 13.405);
        bid = server.book(EMAIL, "1 Pick St", 52.521, 13.406, "9 Drop Ave", 52.53, 13.42);
        // Fetching the booking with its ping id makes the app start PopupActivity; popup is a
        // one-slot array so the waitFor lambda can store the Intent it finds.
        new GetBookingHelper(app).mGetBooking(bid, server.booking(bid).pingId);
        Intent[] popup = new Intent[1];
        waitFor(() -> (popup[0] = shadowOf(app).getNextStartedActivity()) != null);
        ActivityController<PopupActivity> p = Robolectric.buildActivity(PopupActivity.class, popup[0]).setup();
        p.get().findViewById(R.id.btn_accept).performClick();
        Intent main = nextStarted(p.get());
        p.pause().stop().destroy();
        arrived = nextStarted(Robolectric.buildActivity(MainActivity.class, main).setup().get());
        is(ArrivedActivity.class, arrived);
        // Accepting leaves the server's booking at status 6.
        assertEquals(6, server.booking(bid).status);
        ActivityController<ArrivedActivity> trip = Robolectric.buildActivity(ArrivedActivity.class, arrived).setup();
        // The trip screen asks for the foreground service with the startforeground action;
        // Robolectric only records started services, so the test runs that command itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.labaih.foregroundservice.action.startforeground", start.getAction());
        Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        move(52.52, 13.405);
        return trip;
    }

    private static void slide(ArrivedActivity a, int slider) {
        SeekBar seek = a.findViewById(slider);
        seek.setProgress(100);
        // The listener's onStopTrackingTouch is called directly, since the screen acts on that
        // event rather than on progress changes.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
    }

    /** Slides to the next status; waits until the server, the session and the passenger channel have it. */
    private void advance(ArrivedActivity a, int slider, int status) {
        slide(a, slider);
        // Both the server and the session must reach the status. The passenger channel holds one
        // message per status from 7 on, so status 7 expects 1 message and status 8 expects 2.
        waitFor(() -> server.booking(bid).status == status && session.getAppointmentStatus() == status);
        waitFor(() -> server.published("P_501").size() == status - 6);
        // The message for this status sits at index status-7, for example index 1 for status 8,
        // and starts with the status and this bid.
        assertTrue(server.published("P_501").get(status - 7).startsWith("{\"a\":" + status + ",\"bid\":\"" + bid));
        // The slider must be back at 0 after a successful step.
        assertEquals(0, ((SeekBar) a.findViewById(slider)).getProgress());
    }

    private static void shows(ArrivedActivity a, int status, int slideText, int cancel, int timer) {
        assertEquals(a.getString(status), text(a, R.id.tv_status));
        assertEquals(a.getString(slideText), text(a, R.id.tv_status_text));
        assertEquals(cancel, a.findViewById(R.id.tv_cancel).getVisibility());
        assertEquals(timer, a.findViewById(R.id.rl_timer).getVisibility());
    }

    /** Slides once against a server that answers every call with json (replies the test server never gives). */
    private void reply(ArrivedActivity a, String json) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // property value.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            // Every path gets status 200 and the same json body.
            ex.sendResponseHeaders(200, json.length());
            ex.getResponseBody().write(json.getBytes());
            ex.close();
        });
        http.start();
        System.setProperty("citycabs.server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort());
        // The alert seen before the slide is recorded and toasts are reset, so the wait ends only
        // on a new non-progress alert or on any toast (&& binds before ||).
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ShadowToast.reset();
        slide(a, R.id.seek);
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != before && !(latest instanceof ProgressDialog) || ShadowToast.getTextOfLatestToast() != null;
        });
        http.stop(0);
        System.setProperty("citycabs.server", server.origin());
    }

    /** The passenger repeats until the app (subscribing meanwhile) shows an alert or opens a screen. */
    private void untilSeen(Runnable passenger) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // next holds the time of the next repetition. Starting it at 0 makes the first check run
        // the passenger step at once; after that it runs every 3000 ms of wall time.
        long[] next = {0};
        waitFor(() -> {
            if (System.currentTimeMillis() > next[0]) {
                passenger.run();
                next[0] = System.currentTimeMillis() + 3000;
            }
            // peekNextStartedActivity leaves the Intent queued for reopen or nextStarted to take.
            return ShadowAlertDialog.getLatestAlertDialog() != before || shadowOf(app).peekNextStartedActivity() != null;
        });
    }

    private static RemoteMessage push(String action, String... kv) {
        // kv must hold two or four strings, giving one or two pairs beside action; Map.of rejects
        // null values and repeated keys.
        return new RemoteMessage("fcm", kv.length == 2 ? Map.of("action", action, kv[0], kv[1])
                : Map.of("action", action, kv[0], kv[1], kv[2], kv[3]), null);
    }

    private static void confirmDrop(ArrivedActivity a, String adr) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert must ask dropAdrsCheck. idle(0) runs the main-looper work queued by the
        // positive click without moving the clock, and then the new address must be shown.
        assertEquals(a.getString(R.string.dropAdrsCheck), shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(adr, text(a, R.id.tv_passengerfulladdress));
    }

    private static void leaveFor(ArrivedActivity a, String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The cancel alert must carry the given message, and its positive button sends the driver
        // to MainActivity.
        assertEquals(message, shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        is(MainActivity.class, nextStarted(a));
    }

    /** Follows the MainActivity a push opened to the trip screen its Home tab reopens. */
    private ArrivedActivity reopen() {
        Intent[] main = new Intent[1];
        // Waits for the MainActivity a push opened, then builds it so its Home tab starts the trip
        // screen, which is built in turn and returned.
        waitFor(() -> (main[0] = shadowOf(app).getNextStartedActivity()) != null);
        is(MainActivity.class, main[0]);
        Intent trip = nextStarted(Robolectric.buildActivity(MainActivity.class, main[0]).setup().get());
        return Robolectric.buildActivity(ArrivedActivity.class, trip).setup().get();
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks due within ms of virtual time and advances the clock; 0 runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int seconds(ArrivedActivity a) {
        // The timer text is "h : m : s"; for example, "00 : 01 : 05" gives 65 seconds.
        String[] t = text(a, R.id.tv_timer).split(" : ");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    private static String text(ArrivedActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void is(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }
}
