/*
 * Decides the first screen and handles sign-in. A driver already marked as signed in goes straight
 * on through openNext, and no layout is shown. Otherwise the form appears and runtime permissions
 * are requested. signIn posts the credentials with the device id, push token, device type and GMT
 * time. loginHandler stores the reply's token, channels, keys and profile in SessionManager, sets
 * the signed-in flag and calls openNext. openNext picks MainActivity or SelectVehicle from the
 * vehicle flag and finishes this activity.
 */
package com.app.citycabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.app.pojo.LoginResponseDetails;
import com.app.utility.AppConstants;
import com.app.utility.AppPermissionsRunTime;
import com.app.utility.OkHttp3Connection;
import com.app.utility.SessionManager;
import com.app.utility.Utility;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Start screen: a signed-in driver goes on to MainActivity (vehicle chosen) or SelectVehicle;
 * anyone else gets the sign-in form and the two ways to register.
 */
public class SplashActivity extends Activity implements View.OnClickListener {
    /**
     * Request code sent along with the permission request.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 123;

    private SessionManager sessionMgr;
    private ProgressDialog pDialog;
    private EditText et_email, et_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionMgr = new SessionManager(this);
        // Returns before setContentView, so on this path no views or pDialog exist.
        if (sessionMgr.getIsDriverLoggedIn()) {
            openNext();
            return;
        }
        setContentView(R.layout.splash_activity);
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pDialog = Utility.GetProcessDialog(this);
        et_email = (EditText) findViewById(R.id.et_email);
        et_password = (EditText) findViewById(R.id.et_password);
        findViewById(R.id.btn_sign_in).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.btn_register_web).setOnClickListener(this);
        // RegisterActivity and HomeFrag take the phone-state and location permissions as granted
        AppPermissionsRunTime.checkPermission(this, new ArrayList<>(Arrays.asList(
                AppPermissionsRunTime.MyPermissionConstants.PERMISSION_READ_PHONE_STATE,
                AppPermissionsRunTime.MyPermissionConstants.PERMISSION_ACCESS_FINE_LOCATION,
                AppPermissionsRunTime.MyPermissionConstants.PERMISSION_ACCESS_COARSE_LOCATION)), REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign_in:
                signIn();
                break;
            case R.id.btn_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.btn_register_web:
                startActivity(new Intent(this, RegisterActWithWebView.class));
                break;
        }
    }

    private void openNext() {
        // A driver who has not chosen a vehicle goes to SelectVehicle first.
        Intent intent = new Intent(this, sessionMgr.getIsDriverVehicleSet() ? MainActivity.class : SelectVehicle.class);
        startActivity(intent);
        // finish takes the start screen off the back stack, so Back from the next screen does not
        // return here.
        finish();
        // Sets the slide-left animation for this switch of screens.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void signIn() {
        String email = et_email.getText().toString().trim();
        // Unlike the email, the password is not trimmed, so leading and trailing spaces are sent
        // as typed.
        String password = et_password.getText().toString();
        // Each empty field gets an inline error, and the method stops before any request is made.
        if (email.isEmpty()) {
            et_email.setError(getString(R.string.enter_email));
            return;
        }
        if (password.isEmpty()) {
            et_password.setError(getString(R.string.enter_password));
            return;
        }
        // The device id is stored in the session first, so the value sent is the same one kept for
        // later calls.
        sessionMgr.setDeviceId(Utility.getDeviceId(this));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ent_email", email);
            jsonObject.put("ent_password", password);
            jsonObject.put("ent_dev_id", sessionMgr.getDeviceId());
            // getToken returns null when no push token has been generated yet; the request is sent
            // anyway.
            jsonObject.put("ent_push_token", FirebaseInstanceId.getInstance().getToken());
            jsonObject.put("ent_device_type", AppConstants.getDeviceType.value);
            jsonObject.put("ent_date_time", Utility.getCurrentGmtTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pDialog.setMessage(getString(R.string.str_please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        OkHttp3Connection.doOkHttp3Connection("https://api.taxiservice.example/services.php/masterLogin", OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
            @Override
            public void onSuccess(String result) {
                // Dismissed on both outcomes so the form can be used again.
                pDialog.dismiss();
                Utility.printLog("Login Response = " + result);
                loginHandler(result);
            }

            @Override
            public void onError(String error) {
                pDialog.dismiss();
                Toast.makeText(SplashActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loginHandler(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int errFlag = jsonObject.getInt("errFlag");
            if (errFlag == 0) {
                // Gson parses only the data object into LoginResponseDetails; a missing data key
                // throws JSONException, and nothing is saved.
                LoginResponseDetails data = new Gson().fromJson(jsonObject.getJSONObject("data").toString(), LoginResponseDetails.class);
                sessionMgr.setLoginDetail(data);
                sessionMgr.setSessionToken(data.getToken());
                sessionMgr.setMID(data.getMid());
                sessionMgr.setDriverChannel(data.getChn());
                sessionMgr.setListenerChannel(data.getListner());
                sessionMgr.setServerChannel(data.getSusbChn());
                sessionMgr.setPUBKEY(data.getPub());
                sessionMgr.setSUBKEY(data.getSub());
                sessionMgr.setPushTopic(data.getPushTopic());
                sessionMgr.setDriverId(data.getDriverid());
                sessionMgr.setDriverName(data.getFname() + " " + data.getLname());
                sessionMgr.setDriverEmailId(data.getEmail());
                sessionMgr.setDriverPhone(data.getPhone());
                sessionMgr.setDriverProfilePic(data.getProfilePic());
                // Set after all other session values, so a driver is marked as signed in only once
                // the whole profile is stored.
                sessionMgr.setIsDriverLoggedIn(true);
                openNext();
            } else if (errFlag == 1) {
                // Here errNum and errMsg are read with getInt and getString, so a reply missing
                // either one throws and only prints a stack trace.
                Utility.apiErrorResponseHandler(this, jsonObject.getInt("errNum"), jsonObject.getString("errMsg"));
            } else {
                Toast.makeText(this, jsonObject.getString("errMsg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
