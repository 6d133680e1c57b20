/*
 * Fetches one booking from the server and shows it. mGetBooking records the booking id in the
 * session, then posts a request carrying that id and session values. When the reply has an error
 * value of "0" and a data key, it turns data into a PubnubResponse with Gson, stores it in the
 * session and starts PopupActivity. The booking is stored before the activity starts, so it is
 * already in the session at that point. Any other reply, a JSON parse failure or a transport error
 * is only logged or ignored.
 */
package com.app.utility;

import android.content.Context;
import android.content.Intent;

import com.app.pojo.PubnubResponse;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBookingHelper {

    private Context context;
    private SessionManager session;

    public GetBookingHelper(Context context) {
        this.context=context;
        session = new SessionManager(context);
    }

    public void mGetBooking(long bid, String PingId){
        // Saved before the request is sent, so the last requested id is kept even when the call
        // fails or returns nothing.
        session.setmGetBookingApiLastBid(bid);
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("a", "11");
            jsonObj.put("receiveDt", Utility.getCurrentGmtTime());
            jsonObj.put("bid", bid + "");
            // Values go out as strings; a null PingId becomes the text "null" through the
            // concatenation.
            jsonObj.put("PingId", PingId + "");
            jsonObj.put("mid", session.getMID() + "");
            jsonObj.put("chn", session.getListenerChannel());
            Utility.printLog("AAAAAAAAA Calling GetBooking... " + jsonObj.toString());
            OkHttp3Connection.doOkHttp3Connection("https://node.ride-service.example/getBooking", OkHttp3Connection.Request_type.POST, jsonObj, new OkHttp3Connection.OkHttp3RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    Utility.printLog("mGetbooking Response = " + result);
                    if (result != null && !result.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Only an error value of "0" counts as success; a missing error key,
                            // any other value or a missing data key ends here with no popup and no
                            // log.
                            if (jsonObject.has("error") && jsonObject.getString("error").equals("0")) {
                                if (jsonObject.has("data")) {
                                    Gson gson = new Gson();
                                    PubnubResponse pubnubResponse = gson.fromJson(jsonObject.getString("data"), PubnubResponse.class);
                                    session.setBookingDetail(pubnubResponse);
                                    Intent intent = new Intent(context, PopupActivity.class);
                                    // NEW_TASK lets an activity start from a context that is not
                                    // an Activity, such as a service; CLEAR_TOP finishes any
                                    // activities above an existing PopupActivity in its task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK );
                                    context.startActivity(intent);
                                }
                            }
                        } catch (JSONException e) {
                            // Reached when the reply is not valid JSON; the exception is only
                            // printed and nothing is stored.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    Utility.printLog("getbooking Error" + error);
                }
            });
        } catch (JSONException e) {
            // Reached only if building the request fails, in which case no request is sent.
            e.printStackTrace();
        }
    }
}
