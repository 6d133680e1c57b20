/*
 * Runs a manual trip from the Home tab. home() grants location and phone permissions, signs a
 * driver in and feeds a first position; startTrip then answers the confirm and seat dialogs to
 * open ArrivedActivity. The tests move the simulated device, drag the finish slider, pick a drop
 * place or cancel, and check the test server's booking and received requests. Spinner selection is
 * switched to device behaviour before each test and back afterwards, and layOut idles the main
 * looper so a spinner reports its pick.
 */
package com.app.citycabs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.pojo.AppointmentDetailData;
import com.app.stubserver.Booking;
import com.app.utility.ForegroundService;
import com.app.utility.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ManualTripTest extends AppTestBase {

    /**
     * The application that permissions, location and session reads all go through.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // Spinners tell their listener only of a changed selection, as on a device (the seat
    // listener selects its own item again).
    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinners() {
        // Cleared after each test, so other tests get Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The Home tab of a signed-in driver at a known position. */
    private MainActivity home() {
        // Location and phone state are granted and GPS is enabled before sign-in, so the home
        // screen can take the fix below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        signInWithVehicle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        move(-33.8688, 151.2093);
        // Ready once the home screen has asked for the appointment status exactly once and the
        // session holds a latitude from the fix.
        waitFor(() -> server.received("/services.php/getApptStatus").size() == 1 && new SessionManager(app).getDriverCurrentLat() != 0);
        return main;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        layOut();
    }

    /** Lets the dialogs lay out (a spinner reports its selection then). */
    private static void layOut() {
        // 100 ms of main-looper time runs posted work, such as layout and the spinner's selection
        // callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts a manual trip for three passengers from the Home tab; returns the trip screen. */
    private ArrivedActivity startTrip() {
        MainActivity main = home();
        main.findViewById(R.id.tv_manually_start_trip).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.tv_yes);
        Dialog seats = ShadowDialog.getLatestDialog();
        ((Spinner) seats.findViewById(R.id.spin_select_seat)).setSelection(2);
        layOut();
        click(seats, R.id.tv_confirm);
        Intent next = nextStarted(main);
        assertEquals(ArrivedActivity.class.getName(), next.getComponent().getClassName());
        // The home screen closes itself once the trip screen starts.
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(ArrivedActivity.class, next).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void manualTripRunsFromHomeToInvoice() {
        ArrivedActivity arrived = startTrip();
        Booking b = server.booking(server.driver(EMAIL).bookingId);
        assertTrue(b.manual);
        assertEquals(3, b.riders);
        // The pickup is the position fed in home().
        assertEquals(-33.8688, b.pickLat, 0);
        // The manual trip starts at status 8, both in the passed appointment and in the session.
        assertEquals("8", ((AppointmentDetailData) arrived.getIntent().getSerializableExtra("APPOINTMENT")).getStatus());
        assertEquals(8, new SessionManager(app).getAppointmentStatus());
        assertEquals(View.GONE, arrived.findViewById(R.id.iv_phone).getVisibility());
        // No drop is known yet for a manual trip, and the phone icon is hidden.
        assertEquals("-Not Set-", text(arrived, R.id.tv_passengerfulladdress));
        // Starting the foreground service with its start action lets the fixes that follow be
        // counted as distance.
        Robolectric.buildService(ForegroundService.class, new Intent(app, ForegroundService.class)
                .setAction("com.labaih.foregroundservice.action.startforeground")).create().startCommand(0, 1);
        move(-33.8688, 151.2093);
        // 0.054 degrees of latitude north is about 6004 m (0.054 × about 111.2 km), shown rounded
        // as 6.00 Km.
        move(-33.8148, 151.2093);   // 6 km north
        move(-33.8148, 151.2093);   // the screen shows the count at its next fix
        assertEquals(" 6.00 Km", text(arrived, R.id.tv_distance));

        SeekBar slider = (SeekBar) arrived.findViewById(R.id.seek1);
        // Dragging to 100 and lifting the finger ends the trip; the test calls onStopTrackingTouch
        // itself, since setProgress does not.
        slider.setProgress(100);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        Intent back = nextStarted(arrived);
        // The server now holds the trip at 11, and the first updateApptStatus carried the counted
        // distance: 6004 within 1.
        assertEquals(11, b.status);
        assertEquals(6004, server.received("/services.php/updateApptStatus").get(0).get("ent_dist").getAsDouble(), 1);
        // The intent the trip screen started reopens the home screen, which forwards to the
        // invoice; a manual trip shows no rating bar there.
        Intent invoice = nextStarted(Robolectric.buildActivity(MainActivity.class, back).setup().get());
        assertEquals(InvoiceActivity1.class.getName(), invoice.getComponent().getClassName());
        InvoiceActivity1 inv = Robolectric.buildActivity(InvoiceActivity1.class, invoice).setup().get();
        assertEquals(View.GONE, inv.findViewById(R.id.ratingbar).getVisibility());
    }

    @Test
    public void pickedPlaceBecomesTheDrop() {
        ArrivedActivity arrived = startTrip();
        arrived.findViewById(R.id.ll_address).performClick();
        // The address row starts a place picker for a result; the test answers it with an address
        // and coordinates.
        Intent picker = shadowOf(arrived).getNextStartedActivityForResult().intent;
        shadowOf(arrived).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("place_address", "1 Harbour St").putExtra("place_lat", -33.8571).putExtra("place_lng", 151.2151));
        assertEquals("1 Harbour St", text(arrived, R.id.tv_passengerfulladdress));

        // Overlay drawing is allowed before the navigation tap, whose started intent must end with
        // the picked place as daddr, printed to six decimals.
        ShadowSettings.setCanDrawOverlays(true);
        arrived.findViewById(R.id.rl_navGMap).performClick();
        String nav = nextStarted(arrived).getDataString();
        assertTrue(nav, nav.endsWith("daddr=-33.857100,151.215100"));
    }

    @Test
    public void cancelOnEitherDialogStops() {
        MainActivity main = home();
        main.findViewById(R.id.tv_manually_start_trip).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // No closes the confirm dialog without opening another: the latest dialog is still the
        // confirm.
        click(confirm, R.id.tv_no);
        assertFalse(confirm.isShowing());
        assertEquals(confirm, ShadowDialog.getLatestDialog());

        main.findViewById(R.id.tv_manually_start_trip).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.tv_yes);
        Dialog seats = ShadowDialog.getLatestDialog();
        // Cancel closes the seat dialog, and neither cancel sends a manual booking.
        click(seats, R.id.tv_cancel);
        assertFalse(seats.isShowing());
        assertTrue(server.received("/services.php/manualBookingDriver").isEmpty());
    }
}
