/*
 * Robolectric tests of the home tab of MainActivity. They cover the duty toggle and the services
 * it starts and stops, tracking the driver's location on the map, and routing to the trip or
 * invoice screen when a booking is active. They also cover the forced-update popup, expired
 * sessions and push broadcasts. Each test edits the server's Driver or Booking record first and
 * then opens the screen, because home() builds the activity and its status request reads those
 * records. The field session reads the same preferences the app writes, so the tests can assert on
 * what the screen stored.
 */
package com.app.fragments;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.citycabs.ArrivedActivity;
import com.app.citycabs.InvoiceActivity1;
import com.app.citycabs.MainActivity;
import com.app.citycabs.R;
import com.app.citycabs.SplashActivity;
import com.app.pojo.AppointmentDetailData;
import com.app.stubserver.Booking;
import com.app.stubserver.Driver;
import com.app.utility.ForegroundService;
import com.app.utility.LocationService;
import com.app.utility.SessionManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFragTest extends AppTestBase {

    /**
     * Action expected on the intent that starts ForegroundService; the stop intent is checked
     * against the matching stopforeground action.
     */
    private static final String START = "com.labaih.foregroundservice.action.startforeground";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Set by each home() call, so it holds only the most recently opened MainActivity; the push
     * test uses it to pause and resume that activity.
     */
    private ActivityController<MainActivity> controller;

    /** Signs the driver in with a vehicle, location on and permitted. */
    private Driver signedIn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        signInWithVehicle();
        // Started services are cleared after sign-in so that started() only finds services started
        // by the home screen itself.
        shadowOf(app).clearStartedServices();
        // The returned server record lets a test change masStatus, token or bookingId before
        // home() asks for the status.
        return server.driver(EMAIL);
    }

    /** Opens the Home tab and waits until its request has been answered. */
    private MainActivity home() {
        // Baseline count taken before the activity is built, so the wait needs a new request.
        // Without it, a second home() in the same test would pass on the earlier request at once.
        int asked = server.received("/services.php/getApptStatus").size();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A new request alone is not enough: the wait also needs this activity's progress dialog
        // gone, meaning the reply has been handled.
        waitFor(() -> server.received("/services.php/getApptStatus").size() > asked && !busy(controller.get()));
        return controller.get();
    }

    /**
     * True only for a ProgressDialog owned by main and still showing; dialogs of other activities
     * are ignored.
     */
    private static boolean busy(MainActivity main) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.getOwnerActivity() == main && d.isShowing()) return true;
        }
        return false;
    }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE give false.
     */
    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the first started-service intent whose component class matches, in start order, or
     * null when none matches.
     */
    private Intent started(Class<?> service) {
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        }
        return null;
    }

    @Test
    public void driverGoesOnlineAndOffline() {
        signedIn();
        MainActivity main = home();
        // A fresh driver is off duty: the off layout shows and the on layout is hidden.
        assertTrue(shown(main, R.id.off_lay) && !shown(main, R.id.on_lay));
        assertEquals("NA", ((TextView) main.findViewById(R.id.tvLastTripTime)).getText().toString());
        assertEquals("Sedan", ((TextView) main.findViewById(R.id.tvLastTripCarType)).getText().toString());
        // These three values come from the status reply and are stored in the session by the home
        // screen.
        assertEquals(50, session.getMinRadiusForPubnubPublish());
        assertEquals(10f, session.getspeedLimit(), 0);
        assertEquals(5000f, session.getPubnubScheduleInterval(), 0);

        // One-element array used as a holder because the lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.googleMapHomeFrag)).getMapAsync(g -> map[0] = g);
        // Waits for the map and its single marker before moving, so getMarkers().get(0) below is
        // the driver marker.
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1);
        LatLng here = new LatLng(-33.8688, 151.2093);
        move(here.latitude, here.longitude);
        assertEquals(here.latitude, session.getDriverCurrentLat(), 0);
        assertEquals(here, map[0].getMarkers().get(0).getPosition());
        // The camera is moved away first, so the location button must re-centre it on the last
        // accepted fix.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.9, 151.3), 12));
        main.findViewById(R.id.iv_location_update).performClick();
        assertEquals(here, map[0].getCameraPosition().target);
        // A 0,0 fix is rejected: a toast asks to restart location, and the stored latitude stays
        // at the Sydney value.
        move(0.0, 0.0);
        assertEquals(app.getString(R.string.location_restart_alert_message), ShadowToast.getTextOfLatestToast());
        assertEquals(here.latitude, session.getDriverCurrentLat(), 0);

        main.findViewById(R.id.off_lay).performClick();
        waitFor(() -> shown(main, R.id.on_lay));
        // Going on duty sets the server's masStatus to "3" and starts LocationService and
        // ForegroundService with the start action.
        assertEquals("3", server.driver(EMAIL).masStatus);
        assertEquals("You are on duty", ShadowToast.getTextOfLatestToast());
        assertTrue(!shown(main, R.id.off_lay));
        assertNotNull(started(LocationService.class));
        assertEquals(START, started(ForegroundService.class).getAction());

        // ForegroundService is reported as running through ActivityManager, so going off duty
        // finds it and sends the stop action.
        shadowOf(app).clearStartedServices();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ForegroundService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        main.findViewById(R.id.on_lay).performClick();
        waitFor(() -> shown(main, R.id.off_lay));
        assertEquals("4", server.driver(EMAIL).masStatus);
        // Off duty ("4") stops LocationService and starts ForegroundService again with the
        // stopforeground action.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("com.labaih.foregroundservice.action.stopforeground", started(ForegroundService.class).getAction());
    }

    @Test
    public void onDutyDriverGetsServicesAndLastTrip() {
        Driver d = signedIn();
        // Set before home(), so the status reply already says on duty and the services start
        // without a tap.
        d.masStatus = "3";
        d.lastTripTime = "2026-01-02 15:04:00";
        MainActivity main = home();
        assertTrue(shown(main, R.id.on_lay) && !shown(main, R.id.off_lay));
        assertNotNull(started(LocationService.class));
        assertEquals(START, started(ForegroundService.class).getAction());
        // The last trip time is shown as a 12-hour clock time: 15:04:00 becomes "3:04 PM".
        assertEquals("3:04 PM", ((TextView) main.findViewById(R.id.tvLastTripTime)).getText().toString());
    }

    @Test
    public void activeBookingOpensTripAndCashDueOpensInvoice() {
        Driver d = signedIn();
        long bid = server.book(EMAIL, "1 Pick St", -33.86, 151.20, "9 Drop Rd", -33.87, 151.21);
        Booking b = server.booking(bid);
        // Status 7 on a booking tied to the driver makes the status reply carry an active trip, so
        // home() hands over to ArrivedActivity.
        b.status = 7;
        d.bookingId = bid;
        MainActivity main = home();
        Intent trip = nextStarted(main);
        assertEquals(ArrivedActivity.class.getName(), trip.getComponent().getClassName());
        AppointmentDetailData data = (AppointmentDetailData) trip.getSerializableExtra("APPOINTMENT");
        // Booking id and status are joined into one string so that a single assert checks both.
        assertEquals(bid + " 7", data.getBid() + " " + data.getStatus());
        assertEquals("" + bid, session.getBid());
        assertTrue(main.isFinishing());

        // With an invoice and status 11, a second home() opens InvoiceActivity1 instead. The
        // status, invoice amount and booking details are all kept in the session.
        b.invoice = new JsonObject();
        b.invoice.addProperty("amount", "12.50");
        b.status = 11;
        assertEquals(InvoiceActivity1.class.getName(), nextStarted(home()).getComponent().getClassName());
        assertEquals(11, session.getAppointmentStatus());
        assertEquals("12.50", session.getInvoice().getAmount());
        assertEquals("" + bid, session.getBookingDetails().getBid());
    }

    @Test
    public void olderAppMustUpdate() {
        signedIn();
        // Installed "1.9" against required "1.10" must show the popup. The parts compare as
        // numbers, 9 < 10; as plain strings "1.9" would sort after "1.10".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        server.requireVersion("1.10");
        MainActivity main = home();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(app.getString(R.string.new_version_update), ((TextView) popup.findViewById(R.id.popup_message)).getText().toString());
        assertEquals(app.getString(R.string.update_available), ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
        View content = (View) popup.findViewById(R.id.popup_title).getParent();
        // The width bound is 280 dp in pixels, for example 280 px at density 1.0 or 560 px at 2.0.
        assertTrue(content.getWidth() >= 280 * app.getResources().getDisplayMetrics().density);   // the whole message shows
        popup.findViewById(R.id.yes_button).performClick();
        // Yes opens the store page for this package through a market URI.
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted(main).getDataString());
    }

    @Test
    public void expiredSessionGoesBackToSignIn() {
        Driver d = signedIn();
        MainActivity main = home();
        // The token goes stale after the screen has loaded, so the duty request is rejected. The
        // driver stays at "4" and the local token is cleared.
        d.token = "stale";
        main.findViewById(R.id.off_lay).performClick();
        assertEquals(SplashActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("4", d.masStatus);
        assertEquals("", session.getSessionToken());

        // The second part makes the status request of home() itself fail, which also shows the
        // session-expired toast.
        signedIn().token = "stale";
        assertEquals(SplashActivity.class.getName(), nextStarted(home()).getComponent().getClassName());
        assertEquals("Session expired, please log in again", ShadowToast.getTextOfLatestToast());
        assertEquals("", session.getSessionToken());
    }

    @Test
    public void pushesShowWhatTheyCarryAndOfflineShowsAlert() {
        signedIn();
        MainActivity main = home();
        app.sendBroadcast(new Intent("com.driver.push").putExtra("action", "7"));
        // Idling the main looper delivers the broadcast. Action "7" triggers one more status
        // request, making two in all.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> server.received("/services.php/getApptStatus").size() == 2 && !busy(main));

        // Action "11" shows an alert with the admin title and the payload text as its message.
        app.sendBroadcast(new Intent("com.driver.push").putExtra("action", "11").putExtra("payload", "Road closed"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.admin_push_tittle), shadowOf(alert).getTitle().toString());
        assertEquals("Road closed", shadowOf(alert).getMessage().toString());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, resuming shows the no-network alert and sends no status request,
        // so the count stays at 2.
        controller.pause().resume();
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_network), shadowOf(alert).getTitle().toString());
        assertEquals(app.getString(R.string.internet_is_turned_off), shadowOf(alert).getMessage().toString());
        assertEquals(2, server.received("/services.php/getApptStatus").size());
    }
}
