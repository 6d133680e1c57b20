/*
 * Drives a finished trip into InvoiceActivity1 against the test server and checks how the invoice
 * settles it. finishTrip signs in, books a trip (or posts a manual booking), walks the booking's
 * statuses with signed posts and stores the drop times in the session. openInvoice then lets
 * MainActivity start the invoice. Each test works the screen's button: a Collect dialog for cash,
 * a direct Submit for payment type 2 or a manual booking, and a rating that ends the trip.
 * Assertions read the server's records of bookings, wallet posts and messages published to the
 * passenger.
 */
package com.app.citycabs;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.pojo.AppointmentDetailData;
import com.app.utility.OkHttp3Connection;
import com.app.utility.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InvoiceTest extends AppTestBase {
    /**
     * WALLET is the path wallet posts are recorded under; PASSENGER is the key whose published
     * messages the tests read.
     */
    private static final String WALLET = "/services.php/UpdateCustomerWallet", PASSENGER = "P_501";

    @Test
    public void cashIsCollectedAndTheDriverRates() throws Exception {
        // Payment type "1" is the cash case that opens the Collect dialog; the 5000 sent as
        // ent_dist in finishTrip shows as Km ( 5.00 ).
        long bid = finishTrip(false, "1");
        InvoiceActivity1 invoice = openInvoice();
        assertEquals("Trip ID: " + bid + "|1 Pick St|9 Drop Ave|Km ( 5.00 )|$6.00|$9.50", text(invoice, R.id.tv_job_id,
                R.id.tv_pic_loc, R.id.tv_drop_loc, R.id.tv_distacne, R.id.tv_distance_fee, R.id.tv_total_fee));
        assertEquals(View.GONE, invoice.findViewById(R.id.ll_tip_fee).getVisibility());
        assertFalse(text(invoice, R.id.tv_pick_time).isEmpty());
        // Back is pressed while the bill is open, and the activity must stay: it is not finishing
        // afterwards.
        invoice.onBackPressed();
        assertFalse(invoice.isFinishing());

        Dialog cash = collect(invoice);
        assertEquals("$ 9.50", ((TextView) cash.findViewById(R.id.id_payble)).getText().toString());   // trip + last due
        submit(cash, "10");
        // Publishing happens asynchronously, so the test waits before reading the first entry; the
        // server records the full 10.00 handed over, not the 9.50 due.
        waitFor(() -> !server.published(PASSENGER).isEmpty());
        assertTrue(server.published(PASSENGER).get(0).contains("\"a\":9"));
        assertEquals(10.0, server.booking(bid).amountCollected, 0.001);
        // Only after the payment succeeds does the screen ask for a rating with this toast.
        waitFor(() -> "give the rating".equals(ShadowToast.getTextOfLatestToast()));

        rate(invoice, 4);
        assertEquals(4.0, server.booking(bid).rating, 0.001);
        assertEquals(9, server.booking(bid).status);
        // Rating ends the trip: both the booking id and the SID are cleared from the session, so
        // their concatenation is empty.
        assertEquals("", session().getBid() + session().getSID());
    }

    @Test
    public void amountChecksAndAFailedWalletReply() throws Exception {
        finishTrip(false, "1");
        InvoiceActivity1 invoice = openInvoice();
        Dialog cash = collect(invoice);
        // Bounds worked for a 9.50 bill: an empty field is refused with the 9.50 minimum, 28.51 is
        // over the 28.50 cap, and neither refusal sends a wallet post.
        submit(cash, "");
        assertEquals("Please enter an amount of at least 9.50 $", alertMessage());
        submit(cash, "28.51");
        assertEquals("The amount cannot be more than 28.50 $", alertMessage());
        assertTrue(server.received(WALLET).isEmpty());
        // A valid amount with no reachable server ends in the connection alert, which offline
        // checks.
        offline(() -> submit(cash, "28.50"));

        server.driver(EMAIL).token = "another-device";   // errFlag 1 (session expired): no alert, nothing published
        submit(cash, "28.50");
        // The post's progress dialog is captured before waiting; afterwards no other alert has
        // replaced it as the latest, the button still reads Collect and nothing was published.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Collect", text(invoice, R.id.btn_submit));
        assertTrue(server.published(PASSENGER).isEmpty());
    }

    @Test
    public void manualBookingPostsTheMinimumWithoutRating() throws Exception {
        // A manual booking hides the rating bar and skips the Collect dialog; one tap of Submit
        // posts the 9.50 total to the wallet once and finishes.
        long bid = finishTrip(true, "1");
        InvoiceActivity1 invoice = openInvoice();
        assertEquals(View.GONE, invoice.findViewById(R.id.ratingbar).getVisibility());
        assertEquals("Submit", text(invoice, R.id.btn_submit));   // no Collect dialog
        // Dialogs shown before the tap are counted, so the wait below looks only at the ones the
        // tap opened.
        int shown = ShadowDialog.getShownDialogs().size();
        invoice.findViewById(R.id.btn_submit).performClick();
        // a second wallet post would leave the first review's progress dialog showing
        waitFor(() -> invoice.isFinishing() && ShadowDialog.getShownDialogs().stream().skip(shown).noneMatch(Dialog::isShowing));
        assertEquals(1, server.received(WALLET).size());
        assertEquals(9.5, server.booking(bid).amountCollected, 0.001);
        assertEquals(9, server.booking(bid).status);
    }

    @Test
    public void nothingOwedGoesStraightToRating() throws Exception {
        // With payment type "2" nothing is collected: the button already reads Submit and the
        // passenger message goes out when the screen opens.
        long bid = finishTrip(false, "2");
        InvoiceActivity1 invoice = openInvoice();
        assertEquals("Submit", text(invoice, R.id.btn_submit));
        waitFor(() -> !server.published(PASSENGER).isEmpty());
        ((RatingBar) invoice.findViewById(R.id.ratingbar)).setRating(3);
        // The first Submit fails offline and leaves the screen open, so rate can retry with the
        // same three stars.
        offline(() -> invoice.findViewById(R.id.btn_submit).performClick());
        rate(invoice, 3);
        session().setCurrencyType("0");   // symbol after the amount
        // A fresh invoice, built without the trip's intent, shows the same 6.00 and 9.50 fees with
        // the dollar sign after the amount.
        assertEquals("6.00$|9.50$", text(Robolectric.buildActivity(InvoiceActivity1.class).setup().get(), R.id.tv_distance_fee, R.id.tv_total_fee));
        assertEquals(9, server.booking(bid).status);
        // No wallet post is made when nothing is collected.
        assertTrue(server.received(WALLET).isEmpty());
    }

    private static SessionManager session() {
        // A new SessionManager over the application context reads the same stored values the
        // activities wrote.
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void rate(InvoiceActivity1 invoice, int stars) {
        ((RatingBar) invoice.findViewById(R.id.ratingbar)).setRating(stars);
        invoice.findViewById(R.id.btn_submit).performClick();
        // The rating request completes asynchronously, so the test waits until the activity
        // finishes.
        waitFor(invoice::isFinishing);
    }

    /** The step's request meets no network: the progress dialog goes and the driver is told. */
    private static void offline(Runnable step) {
        // Points the citycabs.server property at port 1 on loopback for the step, then back at the
        // test server once the alert has been checked.
        System.setProperty("citycabs.server", "http://127.0.0.1:1");
        step.run();
        // Right after the step, the latest dialog is its progress dialog; the connection alert
        // must follow once it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals("Please check your connection and try again.", alertMessage());
        System.setProperty("citycabs.server", server.origin());
    }

    private static void submit(Dialog cash, String amount) {
        ((EditText) cash.findViewById(R.id.et_amount)).setText(amount);
        cash.findViewById(R.id.btn_submit_amount).performClick();
    }

    private static String text(InvoiceActivity1 a, int... ids) {
        StringBuilder out = new StringBuilder();
        // Joins the texts of the given views in order with "|", so one assertion can check several
        // fields.
        for (int id : ids) out.append(out.length() > 0 ? "|" : "").append(((TextView) a.findViewById(id)).getText());
        return out.toString();
    }

    /** Taps Collect and returns the amount dialog it opens. */
    private static Dialog collect(InvoiceActivity1 invoice) {
        invoice.findViewById(R.id.btn_submit).performClick();
        // The amount dialog must already be showing when the click returns.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Posts a call with the session's token as the app does and returns the reply. */
    private static JSONObject post(String call, Object... kv) throws Exception {
        // The token is read from the session at call time, so the post acts as the driver signed
        // in by signInWithVehicle.
        JSONObject body = new JSONObject().put("ent_sess_token", session().getSessionToken());
        // kv holds name/value pairs: even positions are String keys and odd positions their
        // values; an odd length runs off the array.
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        // A one-slot array lets the callback hand back the reply, since the anonymous class can
        // only capture effectively final locals.
        String[] reply = new String[1];
        OkHttp3Connection.doOkHttp3Connection("https://api.ridehail.example/services.php/" + call,
                OkHttp3Connection.Request_type.POST, body, new OkHttp3Connection.OkHttp3RequestCallback() {
                    public void onSuccess(String result) { reply[0] = result; }
                    public void onError(String error) { reply[0] = error; }
                });
        // Either callback fills the slot; an error text that is not JSON makes the JSONObject
        // constructor throw, failing the test.
        waitFor(() -> reply[0] != null);
        return new JSONObject(reply[0]);
    }

    /** Takes a booking (or a manual one) to its drop; HomeFrag opens ArrivedActivity on the way. */
    private long finishTrip(boolean manual, String payment) throws Exception {
        signInWithVehicle();
        if (manual) {
            post("manualBookingDriver", "ent_lat", 12.97, "ent_lng", 77.59, "riders", 1);
        } else {
            // Books from 1 Pick St to 9 Drop Ave for the driver, then sets the payment type before
            // the driver responds with "6".
            long bid = server.book(EMAIL, "1 Pick St", 12.97, 77.59, "9 Drop Ave", 12.98, 77.6);
            server.booking(bid).paymentType = payment;
            post("respondToAppointment", "ent_response", "6", "ent_booking_id", "" + bid);
        }
        // The home screen starts ArrivedActivity for the accepted trip; its APPOINTMENT extra
        // gives the booking id as a string, which also covers the manual case, where the test
        // never learned the id.
        Intent arrived = nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
        String bid = ((AppointmentDetailData) arrived.getSerializableExtra("APPOINTMENT")).getBid();
        // A normal booking goes through 7, 8 and 9, while a manual one only needs 9; each post
        // sends 5000 as the distance and the drop at 9 Drop Ave.
        for (String st : manual ? new String[]{"9"} : new String[]{"7", "8", "9"}) {
            JSONObject r = post("updateApptStatus", "ent_response", st, "ent_booking_id", bid, "ent_dist", "5000",
                    "ent_dropAddress", "9 Drop Ave", "ent_drop_lat", 12.98, "ent_dropLong", 77.6);
            if (st.equals("9")) {   // kept as ArrivedActivity keeps them
                // The pickup and drop times come from the reply to 9; the invoice's pick time
                // field is later asserted to be non-empty.
                session().setpickuptime(r.getString("appointment_dt"));
                session().setdropuptime(r.getString("drop_dt"));
            }
        }
        return Long.parseLong(bid);
    }

    /** MainActivity's HomeFrag finds the trip at status 11 and opens the invoice. */
    private static InvoiceActivity1 openInvoice() {
        Intent next = nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Fails here unless the next activity is the invoice.
        assertEquals(InvoiceActivity1.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(InvoiceActivity1.class, next).setup().get();
    }
}
