/*
 * Robolectric tests of SelectVehicle, the screen a signed-in driver reaches. open() builds it from
 * the Intent that AppTestBase's signIn returns, and list() and row() read the vehicle list. The
 * tests cover picking a vehicle, filtering by plate, and the two ways a driver gets signed out.
 * Each test checks both the shared stub server and the SessionManager store, so it confirms the
 * request the app sent and what the app kept locally.
 */
package com.app.citycabs;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.stubserver.Driver;
import com.app.utility.SessionManager;
import com.app.utility.VariableConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SelectVehicleTest extends AppTestBase {
    /**
     * Mask of the two flags a screen needs to replace the whole task; masking getFlags() with it
     * ignores any other flags the app adds.
     */
    private static final int CLEARED_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @Test
    public void chosenVehicleIsStoredAndMainOpens() throws Exception {
        SelectVehicle select = open();
        row(select, 1).performClick();
        // The radio button checked here belongs to a view from a second row() call, not the
        // clicked one, so this passes only if the adapter sets checked state from the chosen
        // position.
        assertTrue(((RadioButton) row(select, 1).findViewById(R.id.rb_vehicle_selected)).isChecked());
        // The Next click made inside RegisterTest.replying with "<html>" must start no screen;
        // only the plain click after it reaches MainActivity.
        RegisterTest.replying("<html>", () -> select.findViewById(R.id.tv_next).performClick());
        assertNull(shadowOf(select).getNextStartedActivity());
        select.findViewById(R.id.tv_next).performClick();
        Intent main = nextStarted(select);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(CLEARED_TASK, main.getFlags() & CLEARED_TASK);
        SessionManager session = new SessionManager(select);
        // City and type are joined as "city/type" so one assertion shows both ids on failure: city
        // 7, vehicle type 2.
        assertEquals("7/2", session.getCityId() + "/" + session.getVehTypeId());
        assertTrue(session.getIsDriverVehicleSet());
        assertNull(session.getLoginDetail());
        Driver d = server.driver(EMAIL);
        // The server's driver record must hold vehicle 12 in city 7 with type 2, which matches the
        // session.
        assertEquals("12/7/2", d.vehicleId + "/" + d.cityId + "/" + d.typeId);
    }

    @Test
    public void searchKeepsMatchingPlatesAndClearsChoice() {
        SelectVehicle select = open();
        row(select, 0).performClick();
        EditText search = (EditText) select.findViewById(R.id.et_search);
        search.setText("c-1012");
        assertEquals(1, list(select).getAdapter().getCount());
        assertEquals("CC-1012", ((TextView) row(select, 0).findViewById(R.id.tv_vehicle_plate)).getText().toString());
        // Filtering drops the earlier choice, so the stored vehicle ID is back to an empty string.
        assertEquals("", new SessionManager(select).getVehicleID());
        select.findViewById(R.id.tv_next).performClick();   // nothing chosen: nothing happens
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        search.setText("");
        assertEquals(2, list(select).getAdapter().getCount());
        waitFor(() -> true);
        assertNull(shadowOf(select).getNextStartedActivity());
        // No DefaultWorkplaceForDriver request and no started screen prove that the Next click
        // made with nothing chosen sent nothing.
        assertTrue(server.received("/services.php/DefaultWorkplaceForDriver").isEmpty());
    }

    @Test
    public void logoutAsksFirstThenSignsOut() {
        SelectVehicle select = open();
        select.findViewById(R.id.tv_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // Cancel
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(server.received("/services.php/logout").isEmpty());
        // confirmLogout presses the negative button, which in this dialog is the one that signs
        // out.
        confirmLogout(select);
        assertSignedOutTo(nextStarted(select), select);
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
        assertNull(server.driver(EMAIL).token);
    }

    @Test
    public void refusedSessionSignsOut() {
        SelectVehicle select = open();
        server.driver(EMAIL).token = null;   // signed out on another device
        VariableConstants.PushTopic = null;
        row(select, 0).performClick();
        select.findViewById(R.id.tv_next).performClick();
        assertSignedOutTo(nextStarted(select), select);
        // The sign-out after the refused session sets PushTopic to "driver_101" again, after the
        // test cleared it to null.
        assertEquals("driver_101", VariableConstants.PushTopic);

        SelectVehicle again = open();
        new SessionManager(again).setSessionToken("replaced-token");   // a later sign-in elsewhere replaced it
        confirmLogout(again);
        // If the stored token is one the server does not hold, confirming logout ends with the
        // session-expired toast and an empty stored token.
        waitFor(() -> "Session expired, please log in again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", new SessionManager(again).getSessionToken());
    }

    private static SelectVehicle open() {
        return Robolectric.buildActivity(SelectVehicle.class, signIn(EMAIL, PASSWORD)).setup().get();
    }

    private static ListView list(SelectVehicle select) {
        return (ListView) select.findViewById(R.id.lv_vehicle_list);
    }

    private static View row(SelectVehicle select, int position) {
        // Passes null as convertView, so the adapter has no view to reuse and returns a separate
        // view on each call.
        return list(select).getAdapter().getView(position, null, list(select));
    }

    private static void confirmLogout(SelectVehicle select) {
        select.findViewById(R.id.tv_logout).performClick();
        // BUTTON_NEGATIVE confirms logout here; BUTTON_POSITIVE is the dialog's Cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    private static void assertSignedOutTo(Intent next, SelectVehicle select) {
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CLEARED_TASK, next.getFlags() & CLEARED_TASK);
        // isFinishing shows that SelectVehicle closed itself, and the empty token shows that the
        // session was cleared.
        assertTrue(select.isFinishing());
        assertEquals("", new SessionManager(select).getSessionToken());
    }
}
