/*
 * Collects a cancel reason and sends it, together with the booking id, to the cancel endpoint.
 * onCreate reads the booking id from the intent, binds a single-choice list of reasons and wires a
 * submit button that refuses to proceed until a reason is checked. cancelAppointment posts the
 * request behind a non-cancelable progress dialog. cancelResponseHandler then acts on errFlag: 0
 * updates the session and restarts MainActivity, 1 defers to Utility.apiErrorResponseHandler, and
 * any other value shows errMsg.
 */
package com.app.citycabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.app.utility.OkHttp3Connection;
import com.app.utility.SessionManager;
import com.app.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the driver cancel booking "bid" with one of the reasons of R.array.cancel_reasons. On
 * success the session's appointment status becomes 4 (no booking) and MainActivity restarts with a
 * cleared task.
 */
public class CancelActivity extends Activity {

    private SessionManager sessionMgr;
    private ProgressDialog mDialog = null;
    /**
     * Booking id taken from the "bid" extra of the launching intent and sent as it is.
     */
    private String bid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancel_activity);
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        bid = getIntent().getStringExtra("bid");
        String sid = getIntent().getStringExtra("sid");
        Utility.printLog("CancelActivity bid " + bid + " sid " + sid);
        sessionMgr = new SessionManager(this);
        mDialog = Utility.GetProcessDialog(this);

        final String[] reasons = getResources().getStringArray(R.array.cancel_reasons);
        final ListView lv_reasons = (ListView) findViewById(R.id.lv_cancel_reasons);
        // Single-choice mode makes the list keep track of one checked row, which
        // getCheckedItemPosition reads on submit.
        lv_reasons.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv_reasons.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, reasons));

        Button btn_submit = (Button) findViewById(R.id.btn_cancel_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVALID_POSITION means no row is checked yet. Any other value indexes reasons
                // directly, because the adapter shows that array in the same order.
                int position = lv_reasons.getCheckedItemPosition();
                if (position == ListView.INVALID_POSITION) {
                    Toast.makeText(CancelActivity.this, getString(R.string.scr_choose_reason), Toast.LENGTH_SHORT).show();
                } else {
                    // Sends the reason's text rather than its index.
                    cancelAppointment(reasons[position]);
                }
            }
        });

        LinearLayout llBackBtnJobDtl = (LinearLayout) findViewById(R.id.llBackBtnJobDtl);
        llBackBtnJobDtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
            }
        });
    }

    private void cancelAppointment(String reason) {
        // Not cancelable, so the dialog stays up until a callback closes it.
        mDialog.setCancelable(false);
        mDialog.setMessage(getResources().getString(R.string.str_please_wait));
        mDialog.show();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("ent_sess_token", sessionMgr.getSessionToken());
            jsonObj.put("ent_dev_id", sessionMgr.getDeviceId());
            jsonObj.put("ent_booking_id", bid);
            jsonObj.put("ent_reason", reason);
            jsonObj.put("ent_date_time", Utility.getCurrentGmtTime());
        } catch (JSONException e) {
            // A JSONException is only logged; the request still goes out with the keys already
            // put.
            Utility.printLog("CancelActivity cancelAppointment JSONException " + e);
        }

        OkHttp3Connection.doOkHttp3Connection("https://api.taxiservice.example/services.php/cancelAppointment",
                OkHttp3Connection.Request_type.POST, jsonObj, new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // Both callbacks close the dialog first, so the reasons list can be used
                        // again after a failure.
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog.cancel();
                        }
                        Utility.printLog("CancelActivity cancelAppointment onSuccess " + result);
                        cancelResponseHandler(result);
                    }

                    @Override
                    public void onError(String error) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog.cancel();
                        }
                        Utility.printLog("CancelActivity cancelAppointment onError " + error);
                        Toast.makeText(CancelActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void cancelResponseHandler(String result) {
        try {
            JSONObject jsnResponse = new JSONObject(result);
            // getInt throws if errFlag is missing, which skips every branch and only logs; errNum
            // and errMsg default to 0 and an empty string.
            int errFlag = jsnResponse.getInt("errFlag");
            int errNum = jsnResponse.optInt("errNum");
            String errMsg = jsnResponse.optString("errMsg");
            if (errFlag == 0) {
                // The status is saved before the restart, so it is already in the session when
                // MainActivity is created.
                sessionMgr.setAppointmentStatus(4);
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the task before the
                // new MainActivity starts, so Back cannot return to this screen or to the booking
                // it cancelled.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (errFlag == 1) {
                Utility.apiErrorResponseHandler(this, errNum, errMsg);
            } else {
                Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Utility.printLog("CancelActivity cancelResponseHandler exception " + e);
        }
    }
}
