package com.app.citycabs;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.utility.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestBase {

    @Test
    public void signedInDriverSeesVehicles() {
        Intent next = signIn(EMAIL, PASSWORD);
        assertEquals(SelectVehicle.class.getName(), next.getComponent().getClassName());
        assertEquals(server.driver(EMAIL).token, new SessionManager(RuntimeEnvironment.getApplication()).getSessionToken());

        SelectVehicle select = Robolectric.buildActivity(SelectVehicle.class, next).setup().get();
        ListView list = (ListView) select.findViewById(R.id.lv_vehicle_list);
        assertEquals(2, list.getAdapter().getCount());
        TextView plate = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_vehicle_plate);
        assertEquals("CC-1012", plate.getText().toString());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.et_email)).setText(EMAIL);
        ((EditText) splash.findViewById(R.id.et_password)).setText("nope");
        splash.findViewById(R.id.btn_sign_in).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid"));
    }
}
