/*
 * Shows a full-screen, ringing booking-request screen that wakes the device and appears over the
 * lock screen, filled from the booking detail stored in the session. A countdown of the request's
 * expiry seconds runs until the driver accepts (by tapping anywhere or the accept button) or
 * rejects, and either choice posts the response to the server. Timer expiry, a server reply, an
 * error and missing booking data all end in closeTimerAndActivity. The static isVisible flag, kept
 * by onResume and onPause, tells LocationService that the popup is on screen. On an accepted
 * reply, the session is switched to the on-the-way state before the main screen opens.
 */
package com.app.utility;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.citycabs.MainActivity;
import com.app.citycabs.R;
import com.app.pojo.PubnubResponse;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupActivity extends AppCompatActivity {
    /**
     * True between onResume and onPause; LocationService reads it when a cancel message arrives.
     */
    public static boolean isVisible = false;
    /**
     * Static so the ringtone outlives this instance's fields. It is recreated on every onCreate,
     * which releases the one before.
     */
    public static MediaPlayer mediaPlayer;
    private TextView timer, tv_date, tv_time, tv_bid, tvPick_up_address;
    private ImageView iv_map;
    private ProgressBar circularProgressBar;
    private PowerManager.WakeLock wl;
    private KeyguardManager.KeyguardLock kl;
    private CountDownTimer countDownTimer = null;
    private SessionManager sessionManager;
    private String bid = "", addr = "", dt =" ";
    String lat = "";
    String lng = "";

    private ProgressDialog mDialog;
    /**
     * Booking read from the session in onCreate. Its bid, channel, date and drop coordinates feed
     * the server request and, on accept, the session.
     */
    private PubnubResponse pubnubResponse;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_popup);
        // Together these flags let the popup appear over the lock screen, switch the screen on and
        // keep it on while shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        gson = new Gson();
        RelativeLayout rl_wave = (RelativeLayout) findViewById(R.id.rl_wave);

        WaveDrawable waveDrawable = new WaveDrawable(ContextCompat.getColor(this, R.color.white), 400);
        rl_wave.setBackground(waveDrawable);

        Interpolator interpolator = new LinearInterpolator();
        waveDrawable.setWaveInterpolator(interpolator);
        waveDrawable.startAnimation();


        // Must run before the booking data is applied, because it looks up the text views filled
        // below and recreates the ringtone.
        initLayout();

        sessionManager = new SessionManager(this);
        // Route arrays left from an earlier trip are emptied before this request is shown.
        sessionManager.setArrivedRouteArray("");
        sessionManager.setPickUpRouteArray("");
        sessionManager.setRouteArray("");
        mDialog = Utility.GetProcessDialog(this);
        pubnubResponse = sessionManager.getBookingDetail();

        Utility.printLog("PopUpActivity  pubnubResponse = "+pubnubResponse);
        if (pubnubResponse!= null && !"".equals(pubnubResponse)){
            addr = pubnubResponse.getAdr2();
            bid = pubnubResponse.getBid();
            dt = pubnubResponse.getDt();
            lat = String.valueOf(pubnubResponse.getLt());
            lng = String.valueOf(pubnubResponse.getLg());
            tvPick_up_address.setText(addr);
            tv_bid.setText(bid);
            // dt is expected as "yyyy-MM-dd HH:mm:ss". The part before the space is shown as the
            // date, and the time is reformatted to 12-hour form, so 13:45:00 becomes 01:45 PM.
            String[] apptDate = dt.split(" ");
            tv_date.setText(apptDate[0]);
            tv_time.setText(Utility.changeDateTimeFormate(pubnubResponse.getDt(), "yyyy-MM-dd HH:mm:ss", "hh:mm a"));
            long time = pubnubResponse.getExpirySecond();

            // A zero or negative expiry means the request has already lapsed, so the main screen
            // opens and the popup closes without a countdown.
            if (time > 0) {
                startTimer(time);
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                // finish() does not stop onCreate, so the code below still runs, including the
                // wake lock that onDestroy releases.
                closeTimerAndActivity();
            }
        }else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                closeTimerAndActivity();
            }


        // Requests a static map centred on the pickup at zoom 18, 384 by 384 pixels, and Picasso
        // crops it to a circle in iv_map.
        String path = "http://maps.google.com/maps/api/staticmap?center=" + lat
                + "," + lng
                + "&zoom=18&size=384x384&sensor=true";
        Utility.printLog("pubnub response lat=" + lat + " lng" + lng);


        Picasso.with(this)
                .load(path)
                .transform(new CircleTransformation())
                .into(iv_map);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RIDEAPP");

        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // The keyguard is disabled only when it is showing, but onDestroy re-enables it in either
        // case.
        boolean locked = km.inKeyguardRestrictedInputMode();
        kl = km.newKeyguardLock("RIDEAPP");
        if (locked) {
            kl.disableKeyguard();
        }

        // Keeps the screen bright while the request is showing; onDestroy lets it and the lock go.
        wl.acquire();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wl.release();
        kl.reenableKeyguard();
    }

    /**
     * Releases any ringtone left by an earlier popup before creating a looping one; playback
     * starts in onResume. A tap anywhere on the view acts like accept, and taps made while offline
     * do nothing.
     */
    private void initLayout() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(this, R.raw.phone_ringing);
        mediaPlayer.setLooping(true);
        timer = (TextView) findViewById(R.id.timer);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_bid = (TextView) findViewById(R.id.tv_bid);
        tvPick_up_address = (TextView) findViewById(R.id.tv_pick_up_address);
        iv_map = (ImageView) findViewById(R.id.iv_map);
        Button btnAccept = (Button) findViewById(R.id.btn_accept);


        RelativeLayout entire_view = (RelativeLayout) findViewById(R.id.entire_view);

        entire_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utility.isNetworkAvailable(PopupActivity.this)) {
                    updateAptRequest(AppConstants.getAptStatus_OnTheWay.value);
                }
            }
        });
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utility.isNetworkAvailable(PopupActivity.this)) {
                    updateAptRequest(AppConstants.getAptStatus_OnTheWay.value);

                }
            }
        });

        Button btnReject = (Button) findViewById(R.id.btn_reject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.isNetworkAvailable(PopupActivity.this)) {
                    updateAptRequest(AppConstants.getAptStatus_Rejected.value);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the ringtone each time the popup returns to the foreground; only
        // closeTimerAndActivity stops it.
        mediaPlayer.start();
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }


        isVisible = true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;


    }

    /**
     * Shows a non-cancellable wait dialog, then posts the driver's response for this booking. The
     * request carries the session token, device id, chosen status, current GMT time, booking id,
     * passenger channel and appointment date, with book type fixed at "1".
     */
    private void updateAptRequest(final String aptStatus) {
        mDialog.setMessage(getResources().getString(R.string.upadte_wait_msg));
        mDialog.setCancelable(false);
        mDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ent_sess_token", sessionManager.getSessionToken());
            jsonObject.put("ent_dev_id", sessionManager.getDeviceId());
            jsonObject.put("ent_response", aptStatus);
            jsonObject.put("ent_date_time", Utility.getCurrentGmtTime());
            jsonObject.put("ent_booking_id", pubnubResponse.getBid());
            jsonObject.put("ent_pass_chn", pubnubResponse.getChn());
            jsonObject.put("ent_appnt_dt", pubnubResponse.getDt());
            jsonObject.put("ent_book_type", "1");
            Utility.printLog("PopupActivity getAppointmentDetails request =  " + jsonObject);
        } catch (JsonIOException | JSONException e) {
            e.printStackTrace();
        }
        OkHttp3Connection.doOkHttp3Connection("https://services.ridehub.example/services.php/respondToAppointment", OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Radius and publish interval are optional: any parse failure skips the rest
                    // of this block without error. The interval arrives in seconds and is stored
                    // in milliseconds, so "5" becomes 5000.0.
                    radius_interval radius_interval = gson.fromJson(result, radius_interval.class);

                    sessionManager.setMinRadiusForPubnubPublish(Long.parseLong(radius_interval.getRadius()));
                    sessionManager.setPubnubScheduleInterval(Float.parseFloat(radius_interval.getPubnubInterval()) * 1000);
                } catch (Exception e) {

                }
                Utility.printLog("PopupActivity getAppointmentDetails result =  " + result);
                if (mDialog.isShowing())
                    mDialog.dismiss();

                // Only an accept moves the session to status 6, stores the drop point as strings
                // and sets the arrived flag; a reject goes straight to the main screen.
                if (AppConstants.getAptStatus_OnTheWay.value.equals(aptStatus)) {
                    Utility.printLog("BABY STATUS :6");

                    sessionManager.setAppointmentStatus(6);
                    Utility.printLog("setPickUpRouteArray is cleared");

                    sessionManager.setDropLatPub(String.valueOf(pubnubResponse.getDropLat()));
                    sessionManager.setDropLongPub(String.valueOf(pubnubResponse.getDropLong()));
                    Utility.printLog("aaaaaaaa pub "+pubnubResponse.getDropLat()+" "
                            +pubnubResponse.getDropLong());
                    Utility.printLog("aaaaaaaa  "+Double.parseDouble(sessionManager.getDropLatPub())+" "
                            +sessionManager.getDropLongPub());

                    sessionManager.setIhavarrived(true);
                }

                // Accept and reject both open the main screen before closing; the error path below
                // only closes the popup.
                Intent intent = new Intent(PopupActivity.this, MainActivity.class);
                startActivity(intent);

                closeTimerAndActivity();

            }

            @Override
            public void onError(String error) {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog.cancel();
                }
                Utility.printLog("PopupActivity Error" + error);
                closeTimerAndActivity();
            }
        });


    }

    /**
     * Cancels and clears the countdown so that a second call skips it, stops the ringtone, resets
     * the display, clears the stored booking and finishes. Because the booking is cleared, a popup
     * recreated without a new booking closes at once. An exception in any later step is printed
     * and skips the steps after it, finish() included.
     */
    private void closeTimerAndActivity() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }


        try {
            //turn off notification sound
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();

            }

            // the progress bar only exists once the timer has been started
            if (circularProgressBar != null) {
                circularProgressBar.setProgress(0);
            }
            timer.setText("00:00");
            sessionManager.setBookingDetail(null);

            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress bar's maximum is the expiry in seconds; an expiry above Integer.MAX_VALUE fails
     * to parse and throws.
     */
    private void startTimer(final long expirySeconds) {


        circularProgressBar = (ProgressBar) findViewById(R.id.circularProgressbar);
        circularProgressBar.setMax(Integer.parseInt(String.valueOf(expirySeconds)));

        final long finalTime = expirySeconds * 1000L;

        // Ticks once per second. onFinish closes the popup without sending a response, so an
        // unanswered request simply lapses.
        countDownTimer = new CountDownTimer(finalTime, 1000) {

            public void onTick(long millisUntilFinished) {

                // Integer division drops the fraction: 74600 ms left gives 74 seconds for the bar.
                long seconds = millisUntilFinished / 1000;

                Log.i("PopUpActivity", "leftTimeInMilliseconds: " + millisUntilFinished);
                int value = (int) seconds;
                circularProgressBar.setProgress(value);

                // Shows only the seconds modulo 60 as two digits, so 74 seconds left displays
                // "14".
                timer.setText(String.format("%02d", seconds % 60));
                Utility.printLog("time is running timer=" + String.format("%02d", seconds % 60) + " seconds= " + seconds + " barvalue=" + value);


            }

            public void onFinish() {
                closeTimerAndActivity();
            }
        }.start();
    }


}
