/*
 * Lets a driver pick one of the vehicles in the stored login details, filter them by licence
 * plate, and submit the choice to the server. The adapter displays filteredWorkplace, which search
 * refills from mWorkplace after every edit. The vehicle id being submitted lives in the session,
 * and search clears it so a choice cannot outlast a change of filter. A successful submit saves
 * city and vehicle type to the session and restarts at MainActivity with a cleared task. An
 * errFlag 1 reply, or a confirmed logout, wipes the session and restarts at SplashActivity.
 */
package com.app.citycabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.adapter.AdapterVehicleList;
import com.app.pojo.UpdateVehicleIDResponse;
import com.app.pojo.Workpalce;
import com.app.utility.AppConstants;
import com.app.utility.OkHttp3Connection;
import com.app.utility.SessionManager;
import com.app.utility.Utility;
import com.app.utility.VariableConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectVehicle extends Activity {

    private SessionManager sessionMgr;
    private ProgressDialog pDialog;
    private AdapterVehicleList adapterVehicleList;
    /**
     * Full vehicle list from the login details; it is never changed here and is the source each
     * search filters.
     */
    private ArrayList<Workpalce> mWorkplace;
    /**
     * The list instance given to the adapter; search refills it in place rather than replacing it,
     * then notifies the adapter.
     */
    private ArrayList<Workpalce> filteredWorkplace = new ArrayList<Workpalce>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_vehicle_activity);
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pDialog = Utility.GetProcessDialog(this);
        sessionMgr = new SessionManager(this);
        // Read once on creation, so the session's login detail must be present here; a successful
        // submit clears it afterwards.
        mWorkplace = sessionMgr.getLoginDetail().getWorkpalce();
        // Starts with every vehicle so the list is complete before any search text is entered.
        filteredWorkplace.addAll(mWorkplace);

        //init fonts and widgets
        Typeface hindReg = Typeface.createFromAsset(getAssets(), "fonts/Hind-Regular_0.ttf");
        Typeface hindMed = Typeface.createFromAsset(getAssets(), "fonts/Hind-Medium_0.ttf");

        final TextView tv_id_text = (TextView) findViewById(R.id.tv_id);
        tv_id_text.setTypeface(hindMed);
        TextView tv_submit = (TextView) findViewById(R.id.tv_next);
        ListView lv_vehicle_list = (ListView) findViewById(R.id.lv_vehicle_list);

        adapterVehicleList = new AdapterVehicleList(this, filteredWorkplace);
        lv_vehicle_list.setAdapter(adapterVehicleList);

        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission only goes ahead when a vehicle id is stored in the session; with
                // none, the tap does nothing.
                if (!sessionMgr.getVehicleID().isEmpty())
                    mUpdateVehicleId(sessionMgr.getVehicleID());
            }
        });

        TextView tv_logout = (TextView) findViewById(R.id.tv_logout);
        tv_logout.setTypeface(hindReg);
        tv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aD_LogoutUser(getResources().getString(R.string.str_logout), getResources().getString(R.string.do_you_want_to_logout));
            }
        });

        EditText et_search = (EditText) findViewById(R.id.et_search);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs after each edit, including deletions back to empty, which
                // restores the full list.
                search(s.toString());
            }
        });
    }

    /**
     * Matching is a case-insensitive substring test on the plate: typing "ab" keeps a plate
     * "XAB-12" because "xab-12" contains "ab". The plate and the query are both lowercased with the
     * English locale.
     */
    private void search(String text) {
        filteredWorkplace.clear();
        if (!text.isEmpty()) {
            for (Workpalce workpalce : mWorkplace) {
                if (workpalce.getLicPlateNum().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
                    filteredWorkplace.add(workpalce);
                }
            }
        } else {
            filteredWorkplace.addAll(mWorkplace);
        }
        // Any earlier selection may now be filtered out, so the stored id and the adapter's
        // selected flag are reset; the user must pick again before submit works.
        sessionMgr.setVehicleID("");
        adapterVehicleList.isVehicleSet = false;
        adapterVehicleList.notifyDataSetChanged();
    }

    /**
     * Posts ent_mid from the session, the chosen vehicle id and language "0". A failure while
     * building the body is only printed, and the request is still sent.
     */
    public void mUpdateVehicleId(String id) {
        pDialog.setMessage(getResources().getString(R.string.str_please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ent_mid", sessionMgr.getMID());
            jsonObject.put("ent_vehile_id", id);
            jsonObject.put("ent_lang", "0");
        } catch (Exception e) {
            e.printStackTrace();
        }

        OkHttp3Connection.doOkHttp3Connection("https://api.taxiservice.example/services.php/DefaultWorkplaceForDriver", OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
            @Override
            public void onSuccess(String result) {
                if (pDialog != null) {
                    pDialog.dismiss();
                    pDialog.cancel();
                }
                Utility.printLog("Select Vehicle Response = " + result);
                // A body that is not the reply (empty or not JSON) is only logged, as an error is.
                try {
                    mUpdateVehicleIDHandler(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A transport error only closes the dialog and logs; the user stays on this screen
            // with no message.
            @Override
            public void onError(String error) {
                if (pDialog != null) {
                    pDialog.dismiss();
                    pDialog.cancel();
                }
                Utility.printLog("Select Vehicle Error" + error);
            }
        });
    }

    /**
     * The flag and number are compared as strings: only "0" with "23" counts as success and only
     * "1" logs out; any other reply is ignored.
     */
    private void mUpdateVehicleIDHandler(String result) {
        Gson gson = new Gson();
        UpdateVehicleIDResponse updateVehicleIDResponse = gson.fromJson(result, UpdateVehicleIDResponse.class);
        if (("0").equals(updateVehicleIDResponse.getErrFlag()) && ("23").equals(updateVehicleIDResponse.getErrNum())) {
            sessionMgr.setCityId(updateVehicleIDResponse.getCityid());
            sessionMgr.setVehTypeId(updateVehicleIDResponse.getTp());
            sessionMgr.setIsDriverVehicleSet(true);
            // The stored login detail is cleared once the vehicle is set; this screen reads it
            // only in onCreate.
            sessionMgr.setLoginDetail(null);

            Intent LoginIntent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK drops this screen and everything below it, so back cannot
            // return to vehicle selection.
            LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(LoginIntent);
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        } else if (("1").equals(updateVehicleIDResponse.getErrFlag())) {
            VariableConstants.isLogout = true;
            // The push topic is copied to VariableConstants before clearSharedPrefs runs, so it is
            // still available after the session is cleared.
            VariableConstants.PushTopic = sessionMgr.getPushTopic();
            sessionMgr.clearSharedPrefs();
            Intent LoginIntent = new Intent(this, SplashActivity.class);
            LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(LoginIntent);
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Non-cancelable confirm dialog: the negative button, labelled logout, dismisses and calls
     * logoutRequest; the positive one, labelled cancel, only dismisses.
     */
    private void aD_LogoutUser(String title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.str_logout), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logoutRequest();
            }
        });

        builder.setPositiveButton(getResources().getString(eu.janmuller.android.simplecropimage.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Shows the logging-out dialog, then posts session token, device id, user type and GMT time;
     * the dialog is closed in both callbacks before the reply is handled.
     */
    private void logoutRequest() {
        try {
            pDialog.setCancelable(false);
            pDialog.setMessage(getResources().getString(R.string.msg_logging));
            pDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("ent_sess_token", sessionMgr.getSessionToken());
            jsonObj.put("ent_dev_id", sessionMgr.getDeviceId());
            jsonObj.put("ent_user_type", AppConstants.getUserType.value);
            jsonObj.put("ent_date_time", Utility.getCurrentGmtTime());
            // log the request without the session token
            JSONObject logObj = new JSONObject(jsonObj.toString());
            logObj.remove("ent_sess_token");
            Utility.printLog("ProfileFragment  getParams: " + logObj);

            OkHttp3Connection.doOkHttp3Connection("https://api.taxiservice.example/services.php/logout", OkHttp3Connection.Request_type.POST, jsonObj, new OkHttp3Connection.OkHttp3RequestCallback() {

                @Override
                public void onSuccess(String result) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                        pDialog.cancel();
                    }
                    Utility.printLog("ProfileFragment Response = " + result);
                    logoutResponseHandler(result);
                }

                @Override
                public void onError(String error) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                        pDialog.cancel();
                    }
                    Utility.printLog("ProfileFragment Error" + error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only errFlag 0 with errNum 29 logs out locally, with the same steps as the errFlag 1 branch
     * of the vehicle handler. errFlag 1 goes to Utility.apiErrorResponseHandler, and anything else
     * is toasted. getInt and getString throw when a field is missing, and the catch only prints,
     * so such a reply leaves the user on this screen.
     */
    private void logoutResponseHandler(String rcvdJsonResponse) {
        Utility.printLog("ProfileFragment logoutResponseHandler: " + rcvdJsonResponse);

        if ((rcvdJsonResponse != null) && (!"".equals(rcvdJsonResponse))) {
            try {
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
                int errNum = jsnResponse.getInt("errNum");
                String errMsg = jsnResponse.getString("errMsg");
                int errFlag = jsnResponse.getInt("errFlag");
                if ((errFlag == 0) && (errNum == 29)) {
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    VariableConstants.isLogout = true;
                    VariableConstants.PushTopic = sessionMgr.getPushTopic();
                    sessionMgr.clearSharedPrefs();

                    Intent LoginIntent = new Intent(this, SplashActivity.class);
                    LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(LoginIntent);
                    finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                } else if (errFlag == 1) {
                    Utility.apiErrorResponseHandler(this, errNum, errMsg);
                } else {
                    Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Utility.printLog("ProfileFragment logoutResponseHandler rcvdJsonResponse == null or empty");
        }
    }
}
