package com.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;

import com.app.citycabs.R;
import com.app.citycabs.SelectVehicle;
import com.app.citycabs.SplashActivity;
import com.app.stubserver.StubServer;
import com.app.utility.PopupActivity;
import com.app.utility.VariableConstants;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against one test server per JVM, reset to its seed before each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.GpsStatusShadow.class)
public abstract class AppTestBase {
    protected static final String EMAIL = "driver@citycabs.test";
    protected static final String PASSWORD = "secret123";
    protected static StubServer server;

    /** Robolectric refuses GpsStatus from API 31 on; the platform allows it to this app's targetSdk 28. */
    @Implements(LocationManager.class)
    public static class GpsStatusShadow extends ShadowLocationManager {
        public final Set<GpsStatus.Listener> gps = new HashSet<>();

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return gps.add(listener) || true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            gps.remove(listener);
        }
    }

    @Before
    public void resetServer() {
        // Robolectric's media player plays the app's raw sounds only when told it knows them;
        // long ones, as it slows down with each loop of a looping sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        if (server == null) {
            server = StubServer.start();
        }
        System.setProperty("citycabs.server", server.origin());
        server.reset();
        // the process-wide state a fresh start of the app has (a JVM runs all the tests)
        for (Field field : VariableConstants.class.getFields()) {
            try {
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        VariableConstants.TIPA = "";
        PopupActivity.isVisible = false;
        foreground(true);
    }

    /** Whether this app's process is in the foreground (one of its screens on top) or not. */
    protected static void foreground(boolean on) {
        ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo("com.app.citycabs", Process.myPid(), null);
        me.importance = on ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(me));
    }

    /** The driver reaches (lat, lng) two seconds later (the app asks for fixes every 2 s). */
    protected static void move(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies arrive on okhttp's threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the given one starts. */
    protected static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The sign-in form; its permission request (the system's dialog) stays unanswered. */
    protected static SplashActivity signInForm() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash).getNextStartedActivity();
        return splash;
    }

    /** Signs the seeded driver in through SplashActivity; returns the started SelectVehicle intent. */
    protected static Intent signIn(String email, String password) {
        SplashActivity splash = signInForm();
        ((EditText) splash.findViewById(R.id.et_email)).setText(email);
        ((EditText) splash.findViewById(R.id.et_password)).setText(password);
        splash.findViewById(R.id.btn_sign_in).performClick();
        return nextStarted(splash);
    }

    /** Signs in and picks the first vehicle through SelectVehicle, as a driver does. */
    protected static void signInWithVehicle() {
        SelectVehicle select = Robolectric.buildActivity(SelectVehicle.class, signIn(EMAIL, PASSWORD)).setup().get();
        ListView list = (ListView) select.findViewById(R.id.lv_vehicle_list);
        list.getAdapter().getView(0, null, list).performClick();
        select.findViewById(R.id.tv_next).performClick();
        nextStarted(select);
    }
}
