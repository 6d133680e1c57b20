/*
 * Requests the driver's bank accounts once when the screen opens and shows them as a plain text
 * list. onCreate binds the views and starts getBankDetails. getBankDetails shows a blocking
 * progress dialog, posts the session token, device id and current GMT time, and hands the reply to
 * bankDetailsHandler. The handler branches on errFlag: 0 fills the list or shows the empty
 * message, 1 goes to Utility.apiErrorResponseHandler, and any other value is shown as a toast.
 */
package com.app.citycabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.utility.OkHttp3Connection;
import com.app.utility.SessionManager;
import com.app.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the driver's bank accounts from getMasterBankData, one "bank, holder, number" entry each,
 * or a line saying there are none.
 */
public class BankListActivity extends Activity {

    private SessionManager sessionMgr;
    private ProgressDialog mDialog = null;
    private ListView lv_banks;
    private TextView tv_no_banks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bank_list_activity);
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        lv_banks = (ListView) findViewById(R.id.lv_banks);
        tv_no_banks = (TextView) findViewById(R.id.tv_no_banks);
        LinearLayout llBackBtnJobDtl = (LinearLayout) findViewById(R.id.llBackBtnJobDtl);
        llBackBtnJobDtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
            }
        });

        sessionMgr = new SessionManager(this);
        // The dialog must exist before getBankDetails runs, because that method shows it at once.
        mDialog = Utility.GetProcessDialog(this);
        getBankDetails();
    }

    private void getBankDetails() {
        // Not cancelable, so the user cannot close it before one of the request callbacks does.
        mDialog.setCancelable(false);
        mDialog.setMessage(getResources().getString(R.string.str_please_wait));
        mDialog.show();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("ent_sess_token", sessionMgr.getSessionToken());
            jsonObj.put("ent_dev_id", sessionMgr.getDeviceId());
            jsonObj.put("ent_date_time", Utility.getCurrentGmtTime());
        } catch (JSONException e) {
            Utility.printLog("BankListActivity getBankDetails JSONException " + e);
        }

        OkHttp3Connection.doOkHttp3Connection("https://api.taxiservice.example/services.php/getMasterBankData",
                OkHttp3Connection.Request_type.POST, jsonObj, new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // Both callbacks close the dialog before anything else, so the screen is
                        // usable again whatever the outcome.
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog.cancel();
                        }
                        Utility.printLog("BankListActivity getBankDetails onSuccess " + result);
                        bankDetailsHandler(result);
                    }

                    @Override
                    public void onError(String error) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog.cancel();
                        }
                        Utility.printLog("BankListActivity getBankDetails onError " + error);
                        // The error text from the connection is shown to the driver as it is.
                        Toast.makeText(BankListActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void bankDetailsHandler(String result) {
        try {
            JSONObject jsnResponse = new JSONObject(result);
            // getInt throws when errFlag is missing or not a number, which lands in the catch
            // below and leaves the screen unchanged; errNum and errMsg fall back to 0 and an empty
            // string.
            int errFlag = jsnResponse.getInt("errFlag");
            int errNum = jsnResponse.optInt("errNum");
            String errMsg = jsnResponse.optString("errMsg");
            if (errFlag == 0) {
                // optJSONArray gives null for a missing or non-array data field, and the loop's
                // null test turns that into the empty-list case.
                JSONArray data = jsnResponse.optJSONArray("data");
                ArrayList<String> banks = new ArrayList<String>();
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject bank = data.getJSONObject(i);
                    // Each account becomes one entry of three lines, bank name, holder and number
                    // in that order; a missing key gives an empty line.
                    banks.add(bank.optString("bankName") + "\n" + bank.optString("accountHolder")
                            + "\n" + bank.optString("accountNumber"));
                }
                // After a successful reply, exactly one of the list and the empty message is
                // visible.
                if (banks.isEmpty()) {
                    lv_banks.setVisibility(View.GONE);
                    tv_no_banks.setVisibility(View.VISIBLE);
                } else {
                    tv_no_banks.setVisibility(View.GONE);
                    lv_banks.setVisibility(View.VISIBLE);
                    lv_banks.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, banks));
                }
            } else if (errFlag == 1) {
                Utility.apiErrorResponseHandler(this, errNum, errMsg);
            } else {
                Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Utility.printLog("BankListActivity bankDetailsHandler exception " + e);
        }
    }
}
