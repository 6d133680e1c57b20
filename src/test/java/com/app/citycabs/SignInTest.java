/*
 * Tests of signing in from SplashActivity. A good login stores the server's token and leads to
 * SelectVehicle with the driver's two vehicles. The form asks for phone and location permissions
 * in a single request, but only while they are missing. A wrong password shows the server's
 * message as a toast.
 */
package com.app.citycabs;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.utility.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    @Test
    public void signedInDriverSeesVehicles() {
        Intent next = signIn(EMAIL, PASSWORD);
        assertEquals(SelectVehicle.class.getName(), next.getComponent().getClassName());
        // The stored session token must be exactly the one the stub server issued to this driver.
        assertEquals(server.driver(EMAIL).token, new SessionManager(RuntimeEnvironment.getApplication()).getSessionToken());

        SelectVehicle select = Robolectric.buildActivity(SelectVehicle.class, next).setup().get();
        ListView list = (ListView) select.findViewById(R.id.lv_vehicle_list);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second vehicle, whose plate is CC-1012.
        TextView plate = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_vehicle_plate);
        assertEquals("CC-1012", plate.getText().toString());
    }

    @Test
    public void signInFormAsksForPhoneAndLocationOnce() {
        SplashActivity splash = signInForm();
        // All three permissions must come in one request, in this order.
        assertEquals(Arrays.asList(READ_PHONE_STATE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(splash.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // A fresh SplashActivity built after the grants must request nothing.
        assertNull(shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getLastRequestedPermission());
        splash.findViewById(R.id.btn_register).performClick();
        // RegisterActivity is built from the Intent that the Register button started, so its setup
        // runs with the ANDROID_ID set above.
        Robolectric.buildActivity(RegisterActivity.class, nextStarted(splash)).setup();
        assertEquals("9774d56d682e549c", new SessionManager(splash).getDeviceId());   // RegisterActivity could register
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        SplashActivity splash = signInForm();
        ((EditText) splash.findViewById(R.id.et_email)).setText(EMAIL);
        ((EditText) splash.findViewById(R.id.et_password)).setText("nope");
        splash.findViewById(R.id.btn_sign_in).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Only "Invalid" is checked, so the rest of the server's wording is free to vary.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid"));
    }
}
