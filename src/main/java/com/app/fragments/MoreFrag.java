/*
 * Shows the "more" menu of the driver app and runs its logout flow. Four rows open the profile,
 * bank list, about and invite screens with the same slide animation. The logout row opens a
 * confirmation dialog; "yes" posts a logout request, and the response handler clears the session
 * only on a success reply. Clearing stops the foreground and location services, keeps the push
 * topic in a static field, wipes shared preferences and restarts at SplashActivity in a new task.
 */
package com.app.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.app.citycabs.AboutActivity;
import com.app.citycabs.BankListActivity;
import com.app.citycabs.InviteActivity;
import com.app.citycabs.ProfileActivity;
import com.app.citycabs.R;
import com.app.citycabs.SplashActivity;
import com.app.utility.AppConstants;
import com.app.utility.ApplicationController;
import com.app.utility.ForegroundService;
import com.app.utility.OkHttp3Connection;
import com.app.utility.SessionManager;
import com.app.utility.Utility;
import com.app.utility.VariableConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFrag extends Fragment {

    /**
     * sessionMgr supplies the token and device id for the logout request and is cleared on
     * success. mDialog is the progress spinner shown while the request runs, and logoutDialog is
     * the yes/no confirmation reused on every logout tap.
     */
    private SessionManager sessionMgr;
    private ProgressDialog mDialog;
    private Dialog logoutDialog;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both dialogs are created once per fragment instance here, so repeated taps on logout
        // reuse the same Dialog rather than building new ones.
        logoutDialog = new Dialog(getContext());
        logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sessionMgr = new SessionManager(getActivity());
        mDialog = Utility.GetProcessDialog(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null parent means the layout's root layout parameters are not applied
        // against the container.
        View view = inflater.inflate(R.layout.frag_more, null);
        initialization(view);

        return view;
    }

    /**
     * Wires each menu row by id; the four navigation rows only start an activity and apply the
     * same enter/exit animation, while logout goes through the confirmation dialog.
     */
    private void initialization(View view) {


        TextView tv_profile = (TextView) view.findViewById(R.id.tv_profile);
        tv_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profile = new Intent(getActivity(), ProfileActivity.class);
                startActivity(profile);
                getActivity().overridePendingTransition(R.anim.start_in, R.anim.start_out);
            }
        });

        TextView tv_bankdetails = (TextView) view.findViewById(R.id.tv_bankdetails);
        tv_bankdetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent bankDetails = new Intent(getActivity(), BankListActivity.class);
                startActivity(bankDetails);
                getActivity().overridePendingTransition(R.anim.start_in, R.anim.start_out);

            }
        });

        TextView tv_about = (TextView) view.findViewById(R.id.tv_about);
        tv_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent about = new Intent(getActivity(), AboutActivity.class);
                startActivity(about);
                getActivity().overridePendingTransition(R.anim.start_in, R.anim.start_out);

            }
        });

        TextView tv_invite = (TextView) view.findViewById(R.id.tv_invite);
        tv_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent invite = new Intent(getActivity(), InviteActivity.class);
                startActivity(invite);
                getActivity().overridePendingTransition(R.anim.start_in, R.anim.start_out);

            }
        });

        TextView tv_logout = (TextView) view.findViewById(R.id.tv_logout);
        tv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConformDialog();
            }
        });

    }

    private void logoutRequest() {


        // Made non-cancellable so the user cannot dismiss the spinner and act again while the
        // request is in flight; each callback below dismisses it.
        mDialog.setCancelable(false);
        mDialog.setMessage(getResources().getString(R.string.please_wait));
        mDialog.show();
        // The request carries the session token, device id, user type and current GMT time; a
        // JSONException here skips the network call entirely and leaves the spinner showing.
        String CurrentDateTime = Utility.getCurrentGmtTime();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("ent_sess_token", sessionMgr.getSessionToken());
            jsonObj.put("ent_dev_id", sessionMgr.getDeviceId());
            jsonObj.put("ent_user_type", AppConstants.getUserType.value);
            jsonObj.put("ent_date_time", CurrentDateTime);

            Utility.printLog("ProfileFragment  getParams: " + jsonObj);


            OkHttp3Connection.doOkHttp3Connection("https://services.ridehail.example/services.php/logout",
                    OkHttp3Connection.Request_type.POST, jsonObj, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            if (mDialog != null) {
                                mDialog.dismiss();
                                mDialog.cancel();
                            }
                            Utility.printLog("ProfileFragment Response = " + result);
                            // Only a successful HTTP round trip reaches the response handler;
                            // onError just logs, so the user stays logged in.
                            logoutResponseHandler(result);
                        }

                        @Override
                        public void onError(String error) {
                            if (mDialog != null) {
                                mDialog.dismiss();
                                mDialog.cancel();
                            }
                            Utility.printLog("ProfileFragment Error" + error);

                        }
                    });


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void logoutResponseHandler(String rcvdJsonResponse) {
        Utility.printLog("ProfileFragment logoutResponseHandler: " + rcvdJsonResponse);
        // Decides the outcome from errFlag and errNum. For example,
        // {"errFlag":0,"errNum":29,"errMsg":"..."} shows a long toast and logs out. errFlag 1 goes
        // to the shared API error handler, and anything else, such as errFlag 0 with errNum 5,
        // only shows a short toast. A missing key throws, which is caught and printed without any
        // toast.
        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)) {

            try {
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);

                int errNum = jsnResponse.getInt("errNum");
                String errMsg = jsnResponse.getString("errMsg");
                int errFlag = jsnResponse.getInt("errFlag");


                if (errFlag == 0 && errNum == 29) {
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                    VariableConstants.isLogout = true;
                     clearSharedPrefAndStartSplashAct();
                } else if (errFlag == 1) {
                    Utility.apiErrorResponseHandler(getActivity(), errNum, errMsg);
                } else {
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                }


            } catch (Exception e) {

                e.printStackTrace();
            }


        } else {
            Utility.printLog("ProfileFragment logoutResponseHandler rcvdJsonResponse == null or empty");

        }
    }

    public void ConformDialog() {

        // The content view is set and the listeners are attached again on every call, so the
        // buttons always act on this fragment's current handlers.
        logoutDialog.setContentView(R.layout.dialog_logout);
        logoutDialog.setCanceledOnTouchOutside(false);
        logoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        logoutDialog.show();
        TextView tv_yes = (TextView) logoutDialog.findViewById(R.id.tv_yes);
        TextView tv_no = (TextView) logoutDialog.findViewById(R.id.tv_no);

        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request starts before the dialog closes; the progress dialog shown by
                // logoutRequest then takes over the screen.
                logoutRequest();
                logoutDialog.dismiss();
            }
        });

        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.dismiss();
            }
        });

    }

    private void clearSharedPrefAndStartSplashAct() {

        // Stopping is done by sending ForegroundService the stop action, mirroring the start
        // action FcmService sends for code "506".
        if (Utility.isMyServiceRunning(ForegroundService.class, getActivity())) {
            Intent serviceIntet = new Intent(getActivity(), ForegroundService.class);
            serviceIntet.setAction("com.labaih.foregroundservice.action.stopforeground");
            getActivity().startService(serviceIntet);
        }

        // The push topic is copied out before clearSharedPrefs runs, since clearing would
        // otherwise lose it.
        VariableConstants.PushTopic = sessionMgr.getPushTopic();
        sessionMgr.clearSharedPrefs();
        getActivity().stopService(ApplicationController.getLocationServiceIntent());
        Intent LoginIntent = new Intent(getActivity(), SplashActivity.class);
        // NEW_TASK with CLEAR_TASK removes every existing screen, so back cannot return to a
        // logged-in screen once SplashActivity starts.
        LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(LoginIntent);
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.start_in, R.anim.start_out);
    }


}
