/*
 * Robolectric tests of the booking request flow. A booking published on the driver's listener
 * channel reaches LocationService, which starts PopupActivity. The popup shows the pickup, id,
 * date and time, counts down with a ringtone, and sends an accept or reject. Other tests cover
 * offline taps being ignored, expiry with no request, release of the wake lock and keyguard, and
 * fetching each booking id only once. online, startedActivity, book and accept are static and
 * package-visible so other tests can reuse them.
 */
package com.app.utility;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.citycabs.ArrivedActivity;
import com.app.citycabs.MainActivity;
import com.app.citycabs.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookingRequestTest extends AppTestBase {
    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
    /**
     * Kept in a field so that offline() destroys the service after each test, even when the test
     * fails.
     */
    private ServiceController<LocationService> service;

    @After
    public void offline() {
        // Null for tests that never went online.
        if (service != null) service.destroy();
    }

    /** Signs in with a vehicle and goes online: LocationService listens on the driver's listener channel. */
    static ServiceController<LocationService> online() {
        signInWithVehicle();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // The wait ensures that bookings published after this point reach the service.
        waitFor(() -> server.listening(new SessionManager(RuntimeEnvironment.getApplication()).getListenerChannel()));
        return service;
    }

    static Intent startedActivity() {
        final Intent[] next = new Intent[1];
        // Each poll takes the next started activity off the queue; the first non-null one is
        // returned.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    static long book() {
        // The drop point 12.99,77.61 is what the accept test later expects in the session.
        return server.book(EMAIL, "12 Pick St", 12.97, 77.59, "9 Drop Rd", 12.99, 77.61);
    }

    /** A booking fetched by GetBookingHelper (as LocationService does on a 11), shown in the popup. */
    private PopupActivity popup() {
        signInWithVehicle();
        // The booking is fetched directly, without going online, and the popup is built from the
        // intent this fetch started.
        new GetBookingHelper(RuntimeEnvironment.getApplication()).mGetBooking(book(), "1");
        return Robolectric.buildActivity(PopupActivity.class, startedActivity()).setup().get();
    }

    /** Accepts the popup's booking and follows MainActivity (HomeFrag) to the trip screen. */
    static ArrivedActivity accept(PopupActivity popup) {
        popup.findViewById(R.id.btn_accept).performClick();
        Intent main = nextStarted(popup);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Accepting starts MainActivity; once that is built, it starts the trip screen, which is
        // then built and returned.
        return Robolectric.buildActivity(ArrivedActivity.class, nextStarted(Robolectric.buildActivity(MainActivity.class, main).setup().get())).setup().get();
    }

    private static List<JsonObject> responses() {
        return server.received("/services.php/respondToAppointment");
    }

    private static String text(PopupActivity popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void bookingReachesPopupAndAcceptOpensTrip() {
        service = online();
        long bid = book();
        Intent popupIntent = startedActivity();
        assertEquals(PopupActivity.class.getName(), popupIntent.getComponent().getClassName());
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
        String dt = server.booking(bid).dt;
        assertEquals("12 Pick St", text(popup, R.id.tv_pick_up_address));
        assertEquals("" + bid, text(popup, R.id.tv_bid));
        // The date is the part of dt before the space; the time uses the 12-hour format with AM or
        // PM.
        assertEquals(dt.split(" ")[0], text(popup, R.id.tv_date));
        assertEquals(Utility.changeDateTimeFormate(dt, "yyyy-MM-dd HH:mm:ss", "hh:mm a"), text(popup, R.id.tv_time));
        assertTrue(PopupActivity.mediaPlayer.isPlaying());

        ArrivedActivity trip = accept(popup);
        // Accepting sets status 6 on both the server and the session and stores the drop
        // coordinates.
        assertEquals(6, server.booking(bid).status);
        assertEquals(6, session.getAppointmentStatus());
        assertEquals("12.99,77.61", session.getDropLatPub() + "," + session.getDropLongPub());
        assertTrue(((TextView) trip.findViewById(R.id.tv_job_id)).getText().toString().endsWith("" + bid));
    }

    @Test
    public void offlineTapsAreIgnoredAndRejectCloses() {
        PopupActivity popup = popup();
        long bid = Long.parseLong(text(popup, R.id.tv_bid));
        ConnectivityManager cm = (ConnectivityManager) popup.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        popup.findViewById(R.id.entire_view).performClick();
        popup.findViewById(R.id.btn_accept).performClick();
        popup.findViewById(R.id.btn_reject).performClick();
        // The looper is idled so any posted work runs. Offline, none of the three taps finishes
        // the popup or sends a response.
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isFinishing());
        assertTrue(responses().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        popup.findViewById(R.id.btn_reject).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(popup).getComponent().getClassName());
        assertTrue(popup.isFinishing());
        assertEquals(AppConstants.getAptStatus_Rejected.value, responses().get(0).get("ent_response").getAsString());
        // After a reject the server booking is at 3 while the session goes to 4.
        assertEquals(3, server.booking(bid).status);
        assertEquals(4, session.getAppointmentStatus());
    }

    @Test
    public void popupCountsDownAndExpiresWithoutRequest() {
        PopupActivity popup = popup();
        int expiry = session.getBookingDetail().getExpirySecond(), left = Integer.parseInt(text(popup, R.id.timer));
        assertEquals(expiry, ((ProgressBar) popup.findViewById(R.id.circularProgressbar)).getMax());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After one second the timer drops by one and is shown with two digits: 30 gives "29", and
        // 10 gives "09".
        assertEquals(String.format("%02d", left - 1), text(popup, R.id.timer));

        // A further full expiry period closes the popup, stops the ringtone and clears the booking
        // detail. Nothing is started and no response is sent.
        ShadowLooper.idleMainLooper(expiry, TimeUnit.SECONDS);
        assertTrue(popup.isFinishing());
        assertFalse(PopupActivity.mediaPlayer.isPlaying());
        assertNull(session.getBookingDetail());
        assertNull(shadowOf(popup).getNextStartedActivity());
        assertTrue(responses().isEmpty());
    }

    @Test
    public void closedPopupLetsScreenLockAndRingtoneGo() {
        KeyguardManager km = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode makes the keyguard count as locked, so the popup has a lock to
        // disable.
        shadowOf(km).setinRestrictedInputMode(true);
        ActivityController<PopupActivity> popup = Robolectric.buildActivity(PopupActivity.class).setup();   // no booking: closes
        assertTrue(popup.get().isFinishing());
        assertFalse(shadowOf(km.newKeyguardLock("test")).isEnabled());
        // Kept before the next popup replaces the static player.
        MediaPlayer ringtone = PopupActivity.mediaPlayer;
        popup.pause().stop().destroy();
        // Ending the lifecycle releases the wake lock and enables the keyguard again.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(km.newKeyguardLock("test")).isEnabled());
        Robolectric.buildActivity(PopupActivity.class).setup();
        // Building another popup ends the earlier player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
    }

    @Test
    public void sameBidIsFetchedOnceAndFiftyOneIsARequest() {
        service = online();
        long bid = book();
        assertEquals(PopupActivity.class.getName(), startedActivity().getComponent().getClassName());
        // The same id is published again with a numeric "a":11, and a new id is published with
        // "a":"51". Only two getBooking requests arrive: the first fetch and the one for id 99, so
        // the repeated id is not fetched again.
        server.publish(session.getListenerChannel(), "{\"a\":11,\"bid\":\"" + bid + "\",\"PingId\":\"2\"}");
        server.publish(session.getListenerChannel(), "{\"a\":\"51\",\"bid\":\"99\",\"PingId\":\"3\"}");
        waitFor(() -> server.received("/getBooking").size() == 2);
        assertEquals("99", server.received("/getBooking").get(1).get("bid").getAsString());
    }
}
