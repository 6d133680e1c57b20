/*
 * Shows the signed-in driver's profile. onCreate binds the label and value fields.
 * getProfileDetails then posts the session token, device id and current GMT time to the profile
 * service, while a non-cancelable progress dialog blocks the screen. The callback hands the raw
 * reply to getProfileDetailsHandler, which parses it with Gson, fills the name, contact and
 * vehicle fields, loads the photo, and shows or hides the insurance row. Every exit of that
 * handler dismisses the shared mDialog, so any new path that returns early must do the same or the
 * screen stays blocked.
 */
package com.app.citycabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.pojo.ProfileData;
import com.app.pojo.ProfileDetailsData;
import com.app.utility.CircleTransformation;
import com.app.utility.MyAlertDialogs;
import com.app.utility.OkHttp3Connection;
import com.app.utility.SessionManager;
import com.app.utility.Utility;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User profile activity
 */
public class ProfileActivity extends Activity {

    private ImageView ivProfilePic;
    private TextView tv_fname, tv_lname, tv_email, tv_moble_number, tv_vehicle_make, tv_lic_plate_no, tv_insurance_no, tv_seat_cap, tv_vehicle_type;
    private SessionManager sessionMgr;
    private String imageUrl = "";
    private LinearLayout ll_insurance;
    /**
     * Single progress dialog created in onCreate and reused; the success, error and failure paths
     * all dismiss it behind a null check.
     */
    private ProgressDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_profile);
        // Slide-in animation for entering; the back row uses the matching slide-out.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // getActionBar can return null when the theme has no action bar; the catch absorbs that
        // case instead of checking for it.
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Order matters: the views must exist before the reply handler writes into them, and
        // sessionMgr and mDialog must be set before getProfileDetails reads them.
        initLayout();
        sessionMgr = new SessionManager(this);
        mDialog = Utility.GetProcessDialog(this);
        getProfileDetails();
    }

    /**
     * Binds every view once and applies fonts: value fields get one face and their caption labels
     * another; nothing else reads the fonts after this method.
     */
    private void initLayout() {
        //get fonts
        Typeface latoRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        Typeface oswaldLight = Typeface.createFromAsset(getAssets(), "fonts/Oswald-Light.ttf");
        Typeface CLANPROMEDIUM = Typeface.createFromAsset(getAssets(), "fonts/CLANPRO-MEDIUM.OTF");
        Typeface CLANPRONEWS = Typeface.createFromAsset(getAssets(), "fonts/ClanPro-News_0.otf");

        //init header text
        TextView tv_header = (TextView) findViewById(R.id.tv_job_details);
        tv_header.setTypeface(latoRegular);

        ivProfilePic = (ImageView) findViewById(R.id.profileImage2);
        tv_fname = (TextView) findViewById(R.id.tv_profile_fname);
        tv_fname.setTypeface(CLANPRONEWS);
        tv_lname = (TextView) findViewById(R.id.tv_profile_lname);
        tv_lname.setTypeface(CLANPRONEWS);
        tv_email = (TextView) findViewById(R.id.tv_profile_email);
        tv_email.setTypeface(CLANPRONEWS);
        tv_moble_number = (TextView) findViewById(R.id.tv_profile_mob_num);
        tv_moble_number.setTypeface(CLANPRONEWS);
        tv_vehicle_make = (TextView) findViewById(R.id.tv_profile_veh_make);
        tv_vehicle_make.setTypeface(CLANPRONEWS);
        tv_lic_plate_no = (TextView) findViewById(R.id.tv_profile_lic_plate_no);
        tv_lic_plate_no.setTypeface(CLANPRONEWS);
        tv_insurance_no = (TextView) findViewById(R.id.tv_profile_insurance_no);
        tv_insurance_no.setTypeface(CLANPRONEWS);
        tv_seat_cap = (TextView) findViewById(R.id.tv_profile_seat_cap);
        tv_seat_cap.setTypeface(CLANPRONEWS);
        tv_vehicle_type = (TextView) findViewById(R.id.tv_profile_veh_type);
        tv_vehicle_type.setTypeface(CLANPRONEWS);


        TextView tv_fname_txt = (TextView) findViewById(R.id.tv_profile_fname_txt);
        tv_fname_txt.setTypeface(CLANPROMEDIUM);
        TextView tv_lname_txt = (TextView) findViewById(R.id.tv_profile_lname_txt);
        tv_lname_txt.setTypeface(CLANPROMEDIUM);
        TextView tv_email_txt = (TextView) findViewById(R.id.tv_profile_email_txt);
        tv_email_txt.setTypeface(CLANPROMEDIUM);
        TextView tv_moble_number_txt = (TextView) findViewById(R.id.tv_profile_mob_num_txt);
        tv_moble_number_txt.setTypeface(CLANPROMEDIUM);
        TextView tv_vehicle_make_txt = (TextView) findViewById(R.id.tv_profile_veh_make_txt);
        tv_vehicle_make_txt.setTypeface(CLANPROMEDIUM);
        TextView tv_vehicle_type_txt = (TextView) findViewById(R.id.tv_profile_veh_type_txt);
        tv_vehicle_type_txt.setTypeface(CLANPROMEDIUM);
        TextView tv_set_cap_txt = (TextView) findViewById(R.id.tv_profile_seat_cap_txt);
        tv_set_cap_txt.setTypeface(CLANPROMEDIUM);
        TextView tv_lic_plate_no_txt = (TextView) findViewById(R.id.tv_profile_lic_plate_no_txt);
        tv_lic_plate_no_txt.setTypeface(CLANPROMEDIUM);
        TextView tv_insurance_no_txt = (TextView) findViewById(R.id.tv_profile_insurance_no_txt);
        tv_insurance_no_txt.setTypeface(CLANPROMEDIUM);


        LinearLayout llBackBtnJobDtl = (LinearLayout) findViewById(R.id.llBackBtnJobDtl);
        // The back row closes the screen with a right-slide transition, the reverse of the one set
        // in onCreate.
        llBackBtnJobDtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
            }
        });

        // Kept as a field so the handler can hide the whole insurance row when the server sends an
        // empty insurance number.
        ll_insurance = (LinearLayout) findViewById(R.id.ll_insurance_no);
    }

    /**
     * Sends the request only when a network is available; offline it shows an alert and returns
     * without showing the dialog or touching the fields.
     */
    private void getProfileDetails() {
        if (Utility.isNetworkAvailable(this)) {
            mDialog.setCancelable(false);
            mDialog.setMessage(getResources().getString(R.string.str_please_wait));
            mDialog.show();
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("ent_sess_token", sessionMgr.getSessionToken());
                jsonObj.put("ent_dev_id", sessionMgr.getDeviceId());
                jsonObj.put("ent_date_time", Utility.getCurrentGmtTime());

                // log the request without the session token
                JSONObject logObj = new JSONObject(jsonObj.toString());
                logObj.remove("ent_sess_token");
                Utility.printLog("ProfileFrag getAppointmentStatusRequest MainActivity requestBody: " + logObj);
                OkHttp3Connection.doOkHttp3Connection("https://api.taxiservice.example/services.php/getMasterProfile",
                        OkHttp3Connection.Request_type.POST, jsonObj, new OkHttp3Connection.OkHttp3RequestCallback() {

                            @Override
                            public void onSuccess(String result) {
                                Utility.printLog("ProfileFrag getProfileDetails onSuccess JSON DATA" + result);
                                // Parsing, view updates and dialog dismissal all happen in the
                                // handler; this callback only logs and forwards.
                                getProfileDetailsHandler(result);
                            }

                            // On transport failure the dialog is closed and the error text is
                            // shown as a short toast; the fields keep their layout defaults.
                            @Override
                            public void onError(String error) {
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                    mDialog.cancel();
                                }
                                try {
                                    Toast.makeText(ProfileActivity.this, error, Toast.LENGTH_SHORT).show();
                                    Utility.printLog("ProfileFrag getProfileDetails onError JSON DATA Error" + error);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            } catch (JSONException exp) {
                Utility.printLog("ArvdAtShopAct updateEditedOrderList onError JSON DATA JSONException" + exp);
            }
        } else {
            MyAlertDialogs myAlertDialogs = new MyAlertDialogs();
            myAlertDialogs.adNotificationAlert(this, getString(R.string.MSG_NO_INTERNET),
                    getString(R.string.MSG_INTERNET_FAILED_ALERT), false);
        }
    }

    /**
     * Only a reply with errFlag 0 and errNum 21 fills the screen. errFlag 1 passes the number and
     * message to Utility.apiErrorResponseHandler, and any other flag just toasts errMsg. Any
     * exception while parsing or filling views, such as a missing data object, lands in the catch,
     * which only closes the dialog and logs.
     */
    private void getProfileDetailsHandler(String result) {
        if (result != null && !"".equals(result)) {
            try {
                Gson gson = new Gson();
                ProfileData profileDetailResponse = gson.fromJson(result, ProfileData.class);
                int errFlag = profileDetailResponse.getErrFlag();
                int errNum = profileDetailResponse.getErrNum();
                String errMsg = profileDetailResponse.getErrMsg();
                if ((errFlag == 0) && (errNum == 21)) {
                    ProfileDetailsData profileDetailsData = profileDetailResponse.getData();
                    tv_fname.setText(profileDetailsData.getfName());
                    tv_lname.setText(profileDetailsData.getlName());
                    tv_email.setText(profileDetailsData.getEmail());
                    tv_moble_number.setText(profileDetailsData.getMobile());
                    tv_vehicle_make.setText(profileDetailsData.getVehMake());
                    tv_lic_plate_no.setText(profileDetailsData.getLicPlateNum());
                    tv_insurance_no.setText(profileDetailsData.getVehicleInsuranceNum());
                    tv_vehicle_type.setText(profileDetailsData.getVehicleType());
                    tv_seat_cap.setText(profileDetailsData.getSeatCapacity());
                    // Photo loading is wrapped on its own so that a failure here still lets the
                    // dialog close and the insurance row update below.
                    try {
                        String myUrl = profileDetailsData.getpPic();
                        // The image is cropped to a circle at 150 by 150 pixels, with the default
                        // profile drawable shown until it arrives.
                        Picasso.with(this).load(myUrl).transform(new CircleTransformation())
                                .resize(150, 150).placeholder(R.drawable.my_profile_default_image).into(ivProfilePic);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Dismissed only after all fields are set, so the user never sees a
                    // half-filled profile.
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog.cancel();
                    }

                    // Any non-empty insurance number shows the row; an exactly empty one hides it.
                    if (!"".equals(profileDetailsData.getVehicleInsuranceNum())) {
                        ll_insurance.setVisibility(View.VISIBLE);
                    } else {
                        ll_insurance.setVisibility(View.GONE);
                    }
                } else if (errFlag == 1) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog.cancel();
                    }
                    Utility.apiErrorResponseHandler(this, errNum, errMsg);
                } else {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog.cancel();
                    }
                    Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog.cancel();
                }
                Utility.printLog("ProfileFrag getAppointmentDetailsHandler exception : " + e);
            }
        } else {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog.cancel();
            }
            Utility.printLog("ProfileFrag getAppointmentDetailsHandler rcvdJsonResponse == null or empty");
        }
    }
}
