/*
 * Robolectric tests of the More tab. They check that each row opens its screen with the right
 * data, that the profile handles empty insurance, offline and expired sessions, and that log out
 * confirms, signs out and stops the duty services. moreTab() prepares MainActivity on the More
 * tab. open() taps a row and builds the started screen from its exact intent. online() sets up the
 * on-duty state that log out must tear down. assertSignedOut() and assertServicesStopped() hold
 * the checks shared by the sign-out paths.
 */
package com.app.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.citycabs.AboutActivity;
import com.app.citycabs.BankListActivity;
import com.app.citycabs.InviteActivity;
import com.app.citycabs.MainActivity;
import com.app.citycabs.ProfileActivity;
import com.app.citycabs.R;
import com.app.citycabs.SplashActivity;
import com.app.utility.ForegroundService;
import com.app.utility.LocationService;
import com.app.utility.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreTabTest extends AppTestBase {

    @Test
    public void eachRowOpensItsScreen() {
        MainActivity main = moreTab();
        // The fragment tagged "more" must be visible after the tab switch.
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("more").isHidden());

        ProfileActivity profile = open(main, R.id.tv_profile, ProfileActivity.class);
        // The profile fills in after its request returns, so the test waits for the first name
        // before reading the other fields.
        waitFor(() -> "Sam".equals(text(profile, R.id.tv_profile_fname)));
        // text() joins the fields with "|" in the order of the ids, so one assert checks all
        // eight.
        assertEquals("Carter|driver@citycabs.test|+15550123|Toyota Camry|CC-1011|Sedan|4|INS-55011",
                text(profile, R.id.tv_profile_lname, R.id.tv_profile_email, R.id.tv_profile_mob_num, R.id.tv_profile_veh_make,
                        R.id.tv_profile_lic_plate_no, R.id.tv_profile_veh_type, R.id.tv_profile_seat_cap, R.id.tv_profile_insurance_no));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ll_insurance_no).getVisibility());
        ImageView pic = (ImageView) profile.findViewById(R.id.profileImage2);
        waitFor(() -> {   // Picasso hands results over on a delayed message: move the clock
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
            // The check passes only once the loaded bitmap, 150 px wide, has been set on the view.
            return ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 150;
        });

        ListView banks = (ListView) open(main, R.id.tv_bankdetails, BankListActivity.class).findViewById(R.id.lv_banks);
        waitFor(() -> banks.getAdapter() != null);
        // Each adapter item is one string: bank name, holder and masked account number on separate
        // lines.
        assertEquals("First Test Bank\nSam Carter\n****4321", banks.getAdapter().getItem(0));
        // With the server's bank list emptied, a second open shows the empty-state view and hides
        // the list.
        server.driver(EMAIL).banks.clear();
        BankListActivity none = open(main, R.id.tv_bankdetails, BankListActivity.class);
        waitFor(() -> none.findViewById(R.id.tv_no_banks).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.lv_banks).getVisibility());

        assertEquals("Version 1.0", text(open(main, R.id.tv_about, AboutActivity.class), R.id.tv_about_version));

        InviteActivity invite = open(main, R.id.tv_invite, InviteActivity.class);
        invite.findViewById(R.id.btn_invite_share).performClick();
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, as a chooser intent
        // does.
        Intent send = nextStarted(invite).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.taxiservice.example/driver/register"));
    }

    @Test
    public void profileHidesAnEmptyInsuranceAndHandlesOfflineAndExpiredSessions() {
        signInWithVehicle();
        // An empty insurance number on the vehicle hides the whole insurance row.
        server.driver(EMAIL).vehicle("11").insuranceNum = "";
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> "Sam".equals(text(profile, R.id.tv_profile_fname)));
        assertEquals(View.GONE, profile.findViewById(R.id.ll_insurance_no).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ProfileActivity.class).setup();
        assertEquals("Please check your internet connection and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Offline, the profile sends no request, so the count stays at the one request from the
        // first profile.
        assertEquals(1, server.received("/services.php/getMasterProfile").size());

        shadowOf(cm).setActiveNetworkInfo(online);
        server.driver(EMAIL).token = "another-device";   // a sign-in elsewhere replaced the token
        ProfileActivity expired = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertSignedOut(nextStarted(expired));
        // When the reply is rejected, the fields keep their "--" placeholder.
        assertEquals("--", text(expired, R.id.tv_profile_fname));
    }

    @Test
    public void logOutAsksThenStopsTheServicesAndClearsTheSession() {
        MainActivity main = moreTab();
        main.findViewById(R.id.tv_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // "No" only closes the dialog; nothing is signed out.
        confirm.findViewById(R.id.tv_no).performClick();
        assertFalse(confirm.isShowing());

        // The channel is read before log out because the session is cleared afterwards.
        String listener = new SessionManager(app()).getListenerChannel();
        ServiceController<LocationService> live = online(main);
        main.findViewById(R.id.tv_logout).performClick();
        // The dialog captured earlier is tapped again, so this relies on the same dialog instance
        // being shown on the second tap.
        confirm.findViewById(R.id.tv_yes).performClick();
        assertSignedOut(nextStarted(main));
        // The logout request carries its time as yyyy-MM-dd HH:mm:ss.
        assertTrue(server.received("/services.php/logout").get(0).get("ent_date_time").getAsString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertNull(server.driver(EMAIL).token);
        assertTrue(main.isFinishing());
        assertServicesStopped();
        live.destroy();
        // After destroy, the PubNub instance of LocationService is no longer subscribed to the
        // listener channel.
        assertFalse(live.get().getPubnubInstance().getSubscribedChannels().contains(listener));
    }

    @Test
    public void logOutWithAnExpiredSessionSignsOutThroughTheErrorHandler() {
        MainActivity main = moreTab();
        online(main);
        server.driver(EMAIL).token = "another-device";
        main.findViewById(R.id.tv_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        assertSignedOut(nextStarted(main));
        assertEquals("Session expired, please log in again", ShadowToast.getTextOfLatestToast());
        assertServicesStopped();
    }

    /** ForegroundService running and LocationService listening, as on duty. */
    private static ServiceController<LocationService> online(MainActivity main) {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(main, ForegroundService.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ServiceController<LocationService> live = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        waitFor(() -> server.listening(new SessionManager(app()).getListenerChannel()));
        shadowOf(app()).clearStartedServices();
        return live;
    }

    private static void assertServicesStopped() {
        // getNextStartedService and getNextStoppedService each take the next entry off a queue, so
        // this must run before any other such read.
        assertEquals("com.labaih.foregroundservice.action.stopforeground", shadowOf(app()).getNextStartedService().getAction());
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(Activity a, int... ids) {
        StringBuilder out = new StringBuilder();
        // A separator goes before every text but the first; a single id gives just that view's
        // text.
        for (int id : ids) out.append(out.length() > 0 ? "|" : "").append(((TextView) a.findViewById(id)).getText());
        return out.toString();
    }

    /** Signs in, opens MainActivity, lets HomeFrag handle its status reply and switches to More. */
    private static MainActivity moreTab() {
        signInWithVehicle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for this stop also means the status reply has been handled before the tab
        // switch.
        waitFor(() -> shadowOf(app()).getNextStoppedService() != null);   // HomeFrag: off duty
        main.findViewById(R.id.tab_more).performClick();
        // Idling runs the posted fragment transaction of the tab switch.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** Taps a row of the More tab and builds the screen it starts. */
    private static <T extends Activity> T open(MainActivity main, int row, Class<T> screen) {
        main.findViewById(row).performClick();
        Intent next = nextStarted(main);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The screen is built with the intent that was started, so its extras reach it.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void assertSignedOut(Intent next) {
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking checks that NEW_TASK and CLEAR_TASK are both set and ignores any other flags.
        assertEquals(task, next.getFlags() & task);
        assertEquals("", new SessionManager(app()).getSessionToken());
    }
}
