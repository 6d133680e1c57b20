/*
 * Runs one trip for the driver, moving it through its stages. Each swipe of a slider to 75 or more
 * sends the next status to the server: on the way, arrived and begin, then completed once the
 * driver's position has been turned into an address. updateAptStatusHandler applies each reply to
 * the views and the session, then publishes it over PubNub. The current status decides which
 * bottom panel, address and timer onResume shows, and which point the map, Google Maps and Waze
 * use as the destination. A new drop location can come from PubNub, a broadcast, static flags or
 * the session, and reaches appointmentDetailData after a confirm dialog. Two Handler loops count
 * trip seconds and seconds at low speed; onPause ends the trip loop, and that loop saves its state
 * so onResume can add the time spent away.
 */
package com.app.citycabs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.pojo.AppointmentDetailData;
import com.app.pojo.GeocodingResponse;
import com.app.pojo.UpdateStatusPojo;
import com.app.utility.AppConstants;
import com.app.utility.AppPermissionsRunTime;
import com.app.utility.ForegroundService;
import com.app.utility.LocationUtil;
import com.app.utility.MyAlertDialogs;
import com.app.utility.MyPubnub;
import com.app.utility.OkHttp3Connection;
import com.app.utility.PicassoMarker;
import com.app.utility.SessionManager;
import com.app.utility.Slider;
import com.app.utility.Utility;
import com.app.utility.VariableConstants;
import com.app.utility.radius_interval;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that holds the trip state. Most view choices depend on appointmentDetailData's status
 * string, and updateAptStatusHandler changes that string only after the server answers with
 * errFlag 0.
 */
@SuppressWarnings("Convert2Lambda")
public class ArrivedActivity extends FragmentActivity implements View.OnClickListener, LocationUtil.GetLocationListener, OnMapReadyCallback {

    /**
     * Read from the launching intent's "APPOINTMENT" extra. onCreate and initLayout use it with no
     * null check, so the extra must be present.
     */
    private AppointmentDetailData appointmentDetailData;
    private TextView tv_passenger_name, tv_passengerfulladdress;
    private TextView tv_status_text, tv_timer, tv_service_loc;
    private TextView tv_distance, tv_cancel, tv_job_id;
    private TextView tv_status, tv_pay_type;

    /**
     * Two sliders with the same progress logic. Bottomlayout is shown before Begin and
     * Bottomlayout1 from Begin on. Failure paths reset both to 0, so a change to one callback must
     * be made in the other too.
     */
    private Slider seekBar, myseek1;

    private GoogleMap googleMapJobDtlAct;
    private SupportMapFragment mapFragment;

    private ImageView iv_phone;

    private SessionManager sessionManager;
    private RelativeLayout rl_timer;
    private ProgressDialog mDialog;
    /**
     * Wraps the pickup/car marker. It stays null until addPickUpMarkers runs, and until then
     * setCarMarker and setCarMarker1 only move the camera.
     */
    private PicassoMarker marker;

    private RelativeLayout Bottomlayout, Bottomlayout1;
    private LinearLayout ll_address;
    private ImageView iv_location_update;

    private MediaPlayer mediaPlayer;
    private MyAlertDialogs myAlertDialogs;
    int tag = 0;

    private MyPubnub myPubnub;
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    private Gson gson;
    private LocationUtil locationUtil;

    //For runtime permissions
    private ArrayList<AppPermissionsRunTime.MyPermissionConstants> myPermissionConstantsArrayList;
    /**
     * onRequestPermissionsResult sets these two flags from the first permission in the result.
     * onPermissionResult then reads them to choose between the denial dialog, asking again, or
     * going ahead.
     */
    private boolean isDeninedRTPs = true;
    private boolean showRationaleRTPs = false;
    /**
     * Built by the Call button of the phone dialog just before onPermissionsCheck(100). Request
     * code 100 starts it, so it has to be set before that path runs.
     */
    private Intent dialIntent;


    /**
     * Seconds shown on the trip timer. jobTimer adds one each second and saves it with
     * setElapsedTime when it stops; onResume rebuilds it from the session for the Begin status.
     */
    private int timecunsumedsecond = 0;

    /**
     * The last two fixes. setCarMarker1 uses them to compute the bearing and the start point of
     * the marker animation.
     */
    private Location mCurrentLoc;
    private Location mPreviousLoc;

    /**
     * Filled by reverse geocoding just before updateAptStatus(Completed) and sent as
     * ent_dropAddress. Both geocoding tasks set it to "" when they find no address.
     */
    private String dropAdrs = "";

    //Destination used when Google Maps is opened, also after the overlay permission screen
    private double lat_gm = 0.0;
    /**
     * Stays 0.0 when the status in onClick has no stored drop coordinates, and startGoogleMap then
     * sends 0,0 as the destination.
     */
    private double lng_gm = 0.0;

    /**
     * The GPS status listener is added in onResume only when fine location is granted, and onPause
     * removes it only when it is non-null.
     */
    private LocationManager lm;
    private GpsStatus.Listener gpsListner;
    /**
     * Seconds spent at or below the speed limit. SpeedTimer adds one per tick and copies it to the
     * session, onCreate reloads it from the session, and each successful status reply sets it to
     * 0. The Completed request sends it as speedlimitTime.
     */
    public static int timerspeedcheck = 0;
    /**
     * Controls SpeedTimer's loop. Once it is false the loop stops rescheduling at its next tick,
     * so counting again needs a new SpeedTimer() call, not just setting this back to true.
     */
    public static boolean runSpeedTimer = true;

    /**
     * Speed of the latest fix in km/h: Location gives metres per second, and updateLocation
     * multiplies by 3.6.
     */
    private float speed;

    /**
     * PubNub listener added in onCreate and removed in onDestroy. message() builds its dialog
     * inside runOnUiThread because dialogs must be created on the UI thread.
     */
    SubscribeCallback subscribeCallback = new SubscribeCallback() {
        @Override
        public void status(PubNub pubnub, PNStatus status) {
            // Only logs changes in connection state; it takes no other action for any category.
            if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                Log.i("HomeFrag", "PubNub subscribe addListener PNUnexpectedDisconnectCategory :");
            } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
                Utility.printLog("HomeFrag", "PubNub subscribe addListener PNConnectedCategory :");
            } else if (status.getCategory() == PNStatusCategory.PNReconnectedCategory) {
                Utility.printLog("HomeFrag", "PubNub subscribe addListener PNReconnectedCategory :");
            } else if (status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory) {
                Utility.printLog("HomeFrag", "PubNub subscribe addListener PNDecryptionErrorCategory :");
            }
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            try {
                // Reads the message as JSON through its string form. When field "a" is 16, as a
                // string or a number, "ltg" is split on the comma; for example "12.9,77.6" gives
                // "12.9" and "77.6". A missing key or a non-string value throws inside the try and
                // is only printed.
                JSONObject jsonObject = new JSONObject(String.valueOf(message.getMessage()));
                //Drop location updated
                if ("16".equals(jsonObject.get("a")) || jsonObject.get("a").equals(16)) {
                    String dropAdrress = (String) jsonObject.get("adr");
                    String[] latlong = ((String) jsonObject.get("ltg")).split(",");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlertLocationUpdate(latlong[0], latlong[1], dropAdrress);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            Utility.printLog("HomeFrag", "Pubnub subscribe presence " + presence);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrived);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        overridePendingTransition(R.anim.enter, R.anim.exit);
        mediaPlayer = MediaPlayer.create(ArrivedActivity.this, R.raw.blast);
        sessionManager = new SessionManager(this);

        // getSpeedTime must hold a decimal integer, for example "42" restores 42 seconds.
        // updateAptStatusHandler writes "0" and SpeedTimer writes the running count; any other
        // text throws NumberFormatException here.
        timerspeedcheck = Integer.parseInt(sessionManager.getSpeedTime());


        try {
            // getActionBar() can return null for this window's theme. The resulting
            // NullPointerException is caught and printed so the screen still loads.
            getActionBar().hide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Bundle b = getIntent().getExtras();
        if (b != null) {
            appointmentDetailData = (AppointmentDetailData) b.getSerializable("APPOINTMENT");
        }

        initLayout();

        // This is the instance onResume restarts and onPause destroys. The helpers created later
        // in onCreate are not kept in a field.
        locationUtil = new LocationUtil(this, this);

        myPubnub = MyPubnub.getInstance(this);
        // Pairs with removeListener in onDestroy. The listener stays active while the activity is
        // paused, unlike the broadcast receiver.
        myPubnub.getPubnubInstance().addListener(subscribeCallback);

        gson = new Gson();

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady, so googleMapJobDtlAct stays null until then.
        mapFragment.getMapAsync(this);

        myAlertDialogs = new MyAlertDialogs();
        mDialog = Utility.GetProcessDialog(ArrivedActivity.this);

        // Shows the stored distance with two decimals, for example 3.456 becomes " 3.46 " followed
        // by the unit string from the session.
        tv_distance.setText(" " + String.format("%.2f", sessionManager.getDistance()) + " " + sessionManager.getDistanceType());

        tv_job_id.setText(getResources().getString(R.string.order_id) + " " + appointmentDetailData.getBid());

        // A payment type of "1" shows the cash label and any other value shows the card label.
        if (appointmentDetailData.getPayMentType().equals("1")) {
            tv_pay_type.setText(getResources().getString(R.string.cash));
        } else {
            tv_pay_type.setText(getResources().getString(R.string.card));
        }
        tv_passenger_name.setText(appointmentDetailData.getCustomerName());

        // From API 23 on, the location helper is created only when checkPermission reports all
        // three permissions granted. Otherwise the result comes back with code 123, which
        // onRequestPermissionsResult passes to its default branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            myPermissionConstantsArrayList = new ArrayList<>();
            myPermissionConstantsArrayList.add(AppPermissionsRunTime.MyPermissionConstants.PERMISSION_READ_PHONE_STATE);
            myPermissionConstantsArrayList.add(AppPermissionsRunTime.MyPermissionConstants.PERMISSION_ACCESS_FINE_LOCATION);
            myPermissionConstantsArrayList.add(AppPermissionsRunTime.MyPermissionConstants.PERMISSION_ACCESS_COARSE_LOCATION);

            int REQUEST_CODE_PERMISSION_MULTIPLE = 123;

            if (AppPermissionsRunTime.checkPermission(ArrivedActivity.this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE)) {
                new LocationUtil(this, this);
            }
        } else {
            new LocationUtil(this, this);
        }


        //Broadcast receiver for booking status and drop location updates.
        filter = new IntentFilter();
        // The receiver is registered in onResume and unregistered in onPause, so these broadcasts
        // reach it only while the screen is in the foreground.
        filter.addAction("com.driver.push");
        filter.addAction("com.dropoff.location");
        filter.addAction("com.driver.ziride.intent.action.PUBNUB_MESSAGE");
        filter.addAction("com.driver.intent.action.PUBNUB_MESSAGE1");

        // Handles two payload styles in turn for every broadcast: extras named "action",
        // "payload", "adr" and "ltg", then a JSON string in the "MESSAGE_PUBNUB" extra.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                try {
                    Bundle bucket = intent.getExtras();
                    String action = bucket.getString("action");
                    String payload = bucket.getString("payload");
                    Utility.printLog("booking cancelled from cus 11");
                    // Action "10" plays the sound, stores appointment status 4 and shows a dialog
                    // with the payload text that leads to the main activity.
                    if ("10".equals(action)) {
                        mediaPlayer.start();
                        Utility.printLog("booking cancelled from cus 1");
                        sessionManager.setAppointmentStatus(4);
                        myAlertDialogs.adMoveToMainActivity(ArrivedActivity.this, getResources().getString(R.string.alert), payload, 0);
                    }
                    //When the drop location is updated
                    if (("16".equals(action) || "22".equals(action)) && !dialogopen[0]) {
                        // Set before the dialog is shown so that another 16 or 22 broadcast
                        // arriving while it is open is ignored. The dialog's OK button sets it
                        // back to false.
                        dialogopen[0] = true;
                        mediaPlayer.start();
                        String dropAdrress = bucket.getString("adr");
                        String latlng = bucket.getString("ltg");
                        assert latlng != null;
                        // "ltg" must be "lat,lng"; for example "12.97,77.59" gives "12.97" as
                        // latitude and "77.59" as longitude.
                        String[] latlong = latlng.split(",");
                        showAlertLocationUpdate(latlong[0], latlong[1], dropAdrress);
                    }
                    if ("420".equals(action)) {
                        // Shows the notification text kept in the session, then clears it so the
                        // same text is not shown again by a later 420.
                        myAlertDialogs.mShowNotification(sessionManager.getNotificationMessage(), ArrivedActivity.this);
                        sessionManager.setNotificationMessage("");
                    }
                } catch (ArithmeticException e) {
                    e.printStackTrace();
                }

                String message = intent.getStringExtra("MESSAGE_PUBNUB");

                Utility.printLog("420 420 : " + message);

                if (message != null) {
                    Utility.printLog("420 420 : " + message);

                    try {

                        // Compares "a" with 10, 16 and 14 in that order. A missing or non-numeric
                        // "a" makes getInt throw JSONException, which is only printed.
                        JSONObject jsonObject = new JSONObject(message);

                        //When Booking Cancelled by the Customer
                        if (jsonObject.getInt("a") == 10 || jsonObject.getString("a").matches("10")) {
                            Utility.printLog("passenger cancelled booking  " + message);
                            mediaPlayer.start();
                            myAlertDialogs.adMoveToMainActivity(ArrivedActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.book_cancelled_by_cust), 0);
                        }
                        //When the drop location is updated
                        else if (jsonObject.getInt("a") == 16) {

                            if (!dialogopen[0]) {
                                dialogopen[0] = true;
                                mediaPlayer.start();
                                // Here the coordinates and address come from the session, not from
                                // the message body.
                                showAlertLocationUpdate(sessionManager.getDropLat(), sessionManager.getDropLong(), sessionManager.getDropAdr());
                            }
                        }
                        //When user login on second device
                        else if (jsonObject.getInt("a") == 14) {
                            myAlertDialogs.adMoveToMainActivity(ArrivedActivity.this, getResources().getString(R.string.alert), getResources().getString(R.string.also_on_second), 0);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Binds the views, applies the Lato font and installs both slider callbacks. It must run after
     * appointmentDetailData is set.
     */
    private void initLayout() {
        // The typeface is loaded from assets once and shared by all the text views.
        Typeface latoRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

        Bottomlayout = (RelativeLayout) findViewById(R.id.Bottomlayout);
        Bottomlayout1 = (RelativeLayout) findViewById(R.id.Bottomlayout1);

        tv_service_loc = (TextView) findViewById(R.id.tv_service_loc);
        tv_service_loc.setTypeface(latoRegular);

        tv_distance = (TextView) findViewById(R.id.tv_distance);

        tv_job_id = (TextView) findViewById(R.id.tv_job_id);
        tv_job_id.setTypeface(latoRegular);

        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_status.setTypeface(latoRegular);

        tv_pay_type = (TextView) findViewById(R.id.tv_pay_type);
        tv_pay_type.setTypeface(latoRegular);

        tv_passenger_name = (TextView) findViewById(R.id.tv_passenger_name);
        tv_passenger_name.setTypeface(latoRegular);

        tv_passengerfulladdress = (TextView) findViewById(R.id.tv_passengerfulladdress);
        tv_passengerfulladdress.setTypeface(latoRegular);

        iv_location_update = (ImageView) findViewById(R.id.iv_location_update);
        iv_location_update.setOnClickListener(this);

        // For a manual booking ("1"), tapping ll_address opens place search and the pickup/drop
        // address block is hidden. For other bookings ll_address stays null, and onClick reaches
        // it only through its view id.
        if (appointmentDetailData.getMannualBooking().equals("1")) {

            ll_address = (LinearLayout) findViewById(R.id.ll_address);
            ll_address.setOnClickListener(this);

            RelativeLayout rl_pickup_drop_address = (RelativeLayout) findViewById(R.id.rl_pickup_drop_address);
            rl_pickup_drop_address.setVisibility(View.GONE);
        }

        TextView tv_status_text1 = (TextView) findViewById(R.id.tv_status_text1);
        tv_status_text1.setTypeface(latoRegular);

        tv_status_text = (TextView) findViewById(R.id.tv_status_text);
        tv_status_text.setTypeface(latoRegular);

        tv_timer = (TextView) findViewById(R.id.tv_timer);
        tv_timer.setTypeface(latoRegular);

        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_cancel.setTypeface(latoRegular);

        tv_cancel.setOnClickListener(this);

        RelativeLayout rl_navGMap = (RelativeLayout) findViewById(R.id.rl_navGMap);
        rl_navGMap.setOnClickListener(this);

        RelativeLayout rl_navWaze = (RelativeLayout) findViewById(R.id.rl_navWaze);
        rl_navWaze.setOnClickListener(this);

        iv_phone = (ImageView) findViewById(R.id.iv_phone);
        iv_phone.setOnClickListener(this);

        ImageView iv_textmsg = (ImageView) findViewById(R.id.iv_textmsg);
        iv_textmsg.setOnClickListener(this);

        rl_timer = (RelativeLayout) findViewById(R.id.rl_timer);

        seekBar = (Slider) findViewById(R.id.seek);
        myseek1 = (Slider) findViewById(R.id.seek1);

        // Progress of 75 or more counts as a full swipe and snaps to 100; anything less snaps back
        // to 0. The current status picks the next one: Accepted goes to OnTheWay, OnTheWay to
        // Arrived, Arrived to Begin, and Begin first geocodes the driver's position and then
        // completes. For example, with OnTheWay and progress 80 the bar jumps to 100 and
        // updateAptStatus(Arrived) runs.
        seekBar.setSliderProgressCallback(new Slider.SliderProgressCallback() {
            @Override
            public void onSliderProgressChanged(int progress) {

                if (seekBar.getProgress() >= 75)
                {
                    tv_status_text.setVisibility(View.VISIBLE);
                    seekBar.setProgress(100);
                    // With no network the bar goes back to 0 and an alert is shown, and no request
                    // is sent.
                    if (Utility.isNetworkAvailable(ArrivedActivity.this)) {

                        if (AppConstants.getAptStatus_Accepted.value.equals(appointmentDetailData.getStatus())) {
                            updateAptStatus(AppConstants.getAptStatus_OnTheWay.value);
                        } else if (AppConstants.getAptStatus_OnTheWay.value.equals(appointmentDetailData.getStatus())) {
                            updateAptStatus(AppConstants.getAptStatus_Arrived.value);
                        } else if (AppConstants.getAptStatus_Arrived.value.equals(appointmentDetailData.getStatus())) {
                            updateAptStatus(AppConstants.getAptStatus_Begin.value);
                        } else if (AppConstants.getAptStatus_Begin.value.equals(appointmentDetailData.getStatus())) {
                            // Only the Begin branch shows the progress dialog here, because
                            // geocoding runs before the request. updateAptStatus checks isShowing
                            // and does not show it a second time.
                            mDialog.setMessage(getResources().getString(R.string.please_wait));
                            mDialog.setCancelable(false);
                            mDialog.show();

                            // The driver's position is passed as strings, for example "12.97" and
                            // "77.59", and BackgroundGetAddress parses them back to doubles.
                            String params[] = {
                                    "" + sessionManager.getDriverCurrentLat(),
                                    "" + sessionManager.getDriverCurrentLng()
                            };
                            new BackgroundGetAddress().execute(params);
                        }
                    } else {
                        seekBar.setProgress(0);
                        Utility.showAlertDialog(getResources().getString(R.string.net_not_avail), getResources().getString(R.string.check_connection_try_again), ArrivedActivity.this);
                    }

                } else {
                    seekBar.setProgress(0);
                    tv_status_text.setVisibility(View.VISIBLE);

                }
            }
        });

        // Same status logic as seekBar, but on a timeout or offline it resets only itself.
        myseek1.setSliderProgressCallback(new Slider.SliderProgressCallback() {
            @Override
            public void onSliderProgressChanged(int progress) {

                if (myseek1.getProgress() >= 75)
                {
                    tv_status_text.setVisibility(View.VISIBLE);
                    myseek1.setProgress(100);
                    if (Utility.isNetworkAvailable(ArrivedActivity.this)) {

                        if (AppConstants.getAptStatus_Accepted.value.equals(appointmentDetailData.getStatus())) {
                            updateAptStatus(AppConstants.getAptStatus_OnTheWay.value);
                        } else if (AppConstants.getAptStatus_OnTheWay.value.equals(appointmentDetailData.getStatus())) {
                            updateAptStatus(AppConstants.getAptStatus_Arrived.value);
                        } else if (AppConstants.getAptStatus_Arrived.value.equals(appointmentDetailData.getStatus())) {
                            updateAptStatus(AppConstants.getAptStatus_Begin.value);
                        } else if (AppConstants.getAptStatus_Begin.value.equals(appointmentDetailData.getStatus())) {


                            mDialog.setMessage(getResources().getString(R.string.please_wait));
                            mDialog.setCancelable(false);
                            mDialog.show();

                            String params[] = {
                                    "" + sessionManager.getDriverCurrentLat(),
                                    "" + sessionManager.getDriverCurrentLng()
                            };

                            new BackgroundGetAddress().execute(params);
                        }

                    } else {
                        myseek1.setProgress(0);
                        Utility.showAlertDialog(getResources().getString(R.string.net_not_avail), getResources().getString(R.string.check_connection_try_again), ArrivedActivity.this);
                    }

                } else {
                    myseek1.setProgress(0);
                    tv_status_text.setVisibility(View.VISIBLE);

                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        startFService();
        if (Utility.isMyServiceRunning(ShortCutService.class, ArrivedActivity.this)) {

            try {
                // Any exception thrown by the click is ignored so the rest of onResume still runs.
                ShortCutService.closeButton.performClick();
            } catch (Exception ignored) {

            }
        }

        // The flag is cleared before the dialog is shown so each flagged update appears once.
        // VariableConstants.ltng must be "lat,lng", as in the receiver.
        if (VariableConstants.booleanLocationUpdated) {
            mediaPlayer.start();
            VariableConstants.booleanLocationUpdated = false;

            String dropAdrress = VariableConstants.address;
            String latlng = VariableConstants.ltng;
            assert latlng != null;
            String[] latlong = latlng.split(",");
            showAlertLocationUpdate(latlong[0], latlong[1], dropAdrress);
        }

        if (receiver != null) {
            // Pairs with unregisterReceiver in onPause.
            registerReceiver(receiver, filter);
        }
        locationUtil.restart_location_update();

        // Each status sets the panel, labels and the visibility of the cancel button and timer.
        // Only Arrived shows cancel and only Begin shows the timer.
        if (AppConstants.getAptStatus_Accepted.value.equals(appointmentDetailData.getStatus())) {

            Bottomlayout.setVisibility(View.VISIBLE);
            Bottomlayout1.setVisibility(View.GONE);

            tv_service_loc.setText(getResources().getString(R.string.pick_up));
            tv_passengerfulladdress.setText(appointmentDetailData.getAdr2());
            tv_status_text.setText(getResources().getString(R.string.slide_on_the_way));
            tv_cancel.setVisibility(View.GONE);
            rl_timer.setVisibility(View.GONE);
        } else if (AppConstants.getAptStatus_OnTheWay.value.equals(appointmentDetailData.getStatus())) {

            Bottomlayout.setVisibility(View.VISIBLE);
            Bottomlayout1.setVisibility(View.GONE);

            tv_service_loc.setText(getResources().getString(R.string.pick_up));
            tv_passengerfulladdress.setText(appointmentDetailData.getAdr2());
            tv_status_text.setText(getResources().getString(R.string.slide_to_arrived));
            tv_cancel.setVisibility(View.GONE);
            rl_timer.setVisibility(View.GONE);

            tv_status.setText(getResources().getString(R.string.on_the_way));

        } else if (AppConstants.getAptStatus_Arrived.value.equals(appointmentDetailData.getStatus())) {
            Bottomlayout.setVisibility(View.VISIBLE);
            Bottomlayout1.setVisibility(View.GONE);

            tv_service_loc.setText(getResources().getString(R.string.pick_up));
            tv_passengerfulladdress.setText(appointmentDetailData.getAdr2());
            tv_status_text.setText(getResources().getString(R.string.slide_to_begin));
            tv_cancel.setVisibility(View.VISIBLE);
            rl_timer.setVisibility(View.GONE);

            tv_status.setText(getResources().getString(R.string.at_pick_up));

        } else if (AppConstants.getAptStatus_Begin.value.equals(appointmentDetailData.getStatus())) {

            Bottomlayout.setVisibility(View.GONE);
            Bottomlayout1.setVisibility(View.VISIBLE);
            // For a manual booking, the first resume in Begin finds a session status other than 8
            // and resets the trip state: status 8, beginJourney true, elapsed -1, pause time "",
            // drop "-Not Set-" and empty coordinates. Later resumes see 8 and skip this. The
            // elapsed value of -1 then makes the timer below start at 0.
            if (appointmentDetailData.getMannualBooking().equals("1")) {
                iv_phone.setVisibility(View.GONE);
                startFService();
                Utility.printLog("the status for ManualBooking :" + sessionManager.getAppointmentStatus());
                if (sessionManager.getAppointmentStatus() != 8) {
                    sessionManager.setAppointmentStatus(8);
                    Utility.printLog("the status for ManualBooking afer assigned:" + sessionManager.getAppointmentStatus());
                    sessionManager.setBeginJourney(true);
                    sessionManager.setElapsedTime(-1);
                    sessionManager.setTimeWhile_Paused("");
                    sessionManager.setDropLoc("-Not Set-");
                    sessionManager.setDropLat("");
                    sessionManager.setDropLong("");
                }
            }
            tv_cancel.setVisibility(View.GONE);
            rl_timer.setVisibility(View.VISIBLE);
            tv_status.setText(getResources().getString(R.string.pob));
            tv_service_loc.setText(getResources().getString(R.string.drop_off));


            // Uses the appointment's drop address when it is non-empty. Otherwise it uses the
            // session's drop location, which is either a place-search result or "-Not Set-".
            if (appointmentDetailData.getDropAddress() != null && !"".equals(appointmentDetailData.getDropAddress())) {
                tv_passengerfulladdress.setText(appointmentDetailData.getDropAddress());
            } else {
                tv_passengerfulladdress.setText(sessionManager.getDropLoc());
            }

            // If a saved elapsed time of 0 or more exists and the pause time is not "-1", the
            // wall-clock seconds since the pause are added. For example, 120 saved seconds with a
            // pause 30500 ms ago gives 120 + round(30.5) = 151.
            if (sessionManager.getElapsedTime() >= 0) {
                String timePaused = sessionManager.getTimeWhile_Paused();
                if (!"-1".equals(timePaused)) {
                    long onStopTime = Long.parseLong(timePaused);
                    long timeElapsedSinceStopped = System.currentTimeMillis() - onStopTime;
                    Utility.printLog("TIME ELAPSED EQUALS" + timeElapsedSinceStopped);
                    timecunsumedsecond = sessionManager.getElapsedTime();
                    timecunsumedsecond += Math.round((float) timeElapsedSinceStopped / 1000.0f);
                } else {
                    timecunsumedsecond = 0;
                }
            } else
                timecunsumedsecond = 0;
            // Must be true before jobTimer, or the first tick would save the pause state and stop
            // at once.
            runTimer = true;

            Utility.printLog("the timer running...11onresume : " + sessionManager.getSpeedTimer());
            // SpeedTimer starts only when the session flag is false, and the flag is then set so
            // later resumes do not start a second loop.
            if (!sessionManager.getSpeedTimer()) {
                runSpeedTimer = true;
                SpeedTimer();
                sessionManager.setSpeedTimer(true);
            }

            // The loop running before the pause ends when it sees runTimer false, and this call
            // starts a new one.
            jobTimer();


            Utility.printLog("mapstatus1=" + sessionManager.getMapType() + "  " + sessionManager.getDropLatPub() + "  " + sessionManager.getDropLongPub());

            // Drop coordinates received over PubNub are cleared once the trip is in Begin.
            if (!sessionManager.getDropLatPub().equals("") || !sessionManager.getDropLongPub().equals("")) {
                sessionManager.setDropLatPub("");
                sessionManager.setDropLongPub("");
            }

            tv_status_text.setText(getResources().getString(R.string.on_the_up));
        }


        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The GPS status listener needs fine location. When the permission is missing gpsListner
        // keeps its earlier value, and onPause skips the removal while it is null.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gpsListner = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    Log.d("GPS STATUS", "GPS : " + event);
                    Log.d("GPS GpsStatus", "GPS : " + GpsStatus.GPS_EVENT_FIRST_FIX);
                    switch (event) {
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            Log.d("GPS STATUS", "On");
                            break;
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            Log.d("GPS STATUS", "On");
                            break;
                        case GpsStatus.GPS_EVENT_STARTED:
                            Log.d("GPS STATUS", "On");
                            break;
                        // When GPS is switched off during the trip, the location-settings alert is
                        // shown.
                        case GpsStatus.GPS_EVENT_STOPPED:
                            (new Utility()).showSettingsAlert(ArrivedActivity.this);
                            Log.d("GPS STATUS", "Off");
                            break;
                    }
                }
            };

            lm.addGpsStatusListener(gpsListner);
        }

    }

    /**
     * Builds a POST body with the session token, device id, target status, GMT time, appointment
     * date, city and booking id, plus fields that depend on the target status. On success it
     * stores the radius and publish interval and hands the reply to updateAptStatusHandler. On
     * error it closes the dialog and resets both sliders.
     */
    private void updateAptStatus(final String status) {

        tv_status_text.setVisibility(View.VISIBLE);
        mDialog.setMessage(getResources().getString(R.string.please_wait));
        mDialog.setCancelable(false);
        if (!mDialog.isShowing())
            mDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ent_sess_token", sessionManager.getSessionToken());
            jsonObject.put("ent_dev_id", sessionManager.getDeviceId());

            jsonObject.put("ent_response", status);
            jsonObject.put("ent_date_time", Utility.getCurrentGmtTime());
            jsonObject.put("ent_appnt_dt", appointmentDetailData.getDt());

            jsonObject.put("ent_cityid", sessionManager.getCityId());
            jsonObject.put("ent_booking_id", appointmentDetailData.getBid());
            // Booking and SID go into the session before the request, whatever the reply turns out
            // to be.
            sessionManager.setBid(appointmentDetailData.getBid());
            sessionManager.setSID(appointmentDetailData.getSid());

            // Arrived sends the pickup route. When that route is empty, EmptyRoute(7) first stores
            // a one-point route at the driver's position, so the request carries at least one
            // point.
            if (AppConstants.getAptStatus_Arrived.value.equals(status)) {
                Utility.printLog("aaa the rout array is 7 : " + sessionManager.getPickUpRouteArray());
                if ("".equals(sessionManager.getPickUpRouteArray())) {
                    EmptyRoute(7);
                }
                jsonObject.put("app_route", sessionManager.getPickUpRouteArray());
            }
            // Begin sends the arrived route, seeded the same way by EmptyRoute(8), plus the
            // driver's position as the actual pickup point.
            if (AppConstants.getAptStatus_Begin.value.equals(status)) {
                Utility.printLog("aaa the rout array is 8 : " + sessionManager.getArrivedRouteArray());
                if ("".equals(sessionManager.getArrivedRouteArray())) {
                    EmptyRoute(8);
                }
                jsonObject.put("ent_actual_pickup_lat", sessionManager.getDriverCurrentLat());
                jsonObject.put("ent_actual_pickup_lng", sessionManager.getDriverCurrentLng());
                jsonObject.put("app_route", sessionManager.getArrivedRouteArray());
            }
            // Completed sends the geocoded drop address, the driver's position as drop point, the
            // distance, the route seeded by EmptyRoute(9) and the low-speed seconds.
            if (AppConstants.getAptStatus_Completed.value.equals(status)) {

                Utility.printLog("aaa the rout array is 9 : " + sessionManager.getRouteArray());
                if ("".equals(sessionManager.getRouteArray())) {
                    EmptyRoute(9);
                }
                jsonObject.put("ent_dropAddress", dropAdrs);
                jsonObject.put("ent_drop_lat", sessionManager.getDriverCurrentLat());
                jsonObject.put("ent_dropLong", sessionManager.getDriverCurrentLng());
                jsonObject.put("ent_dist", sessionManager.getDistanceInDouble());
                jsonObject.put("app_route", sessionManager.getRouteArray());
                jsonObject.put("speedlimitTime", timerspeedcheck);
            }
            //The session token is left out of the log
            JSONObject loggedRequest = new JSONObject(jsonObject.toString());
            loggedRequest.remove("ent_sess_token");
            Utility.printLog("JobDetailActivity request =  " + loggedRequest);

        } catch (JsonIOException | JSONException e) {
            e.printStackTrace();
        }


        OkHttp3Connection.doOkHttp3Connection("https://api.ridehail.example/services.php/updateApptStatus", OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
            @Override
            public void onSuccess(String result) {
                Utility.printLog("JobDetailActivity Response = " + result);

                // The reply may carry a radius and a publish interval in seconds. For example "50"
                // and "2.5" store a radius of 50 and an interval of 2500.0. A decimal radius such
                // as "50.5" makes parseLong throw, and the ignored catch then skips the interval
                // too.
                try {
                    radius_interval radius_interval = gson.fromJson(result, radius_interval.class);//Parse the jsonString to pojo class.
                    sessionManager.setMinRadiusForPubnubPublish(Long.parseLong(radius_interval.getRadius()));
                    sessionManager.setPubnubScheduleInterval(Float.parseFloat(radius_interval.getPubnubInterval()) * 1000);

                    Utility.printLog("setMinRadiusForPubnubPublish...  :" + sessionManager.getMinRadiusForPubnubPublish() + "   " + sessionManager.getPubnubScheduleInterval());
                } catch (Exception ignored) {

                }

                // Runs even when the radius or interval could not be read, so the status reply is
                // still applied.
                updateAptStatusHandler(result, status);
            }

            @Override
            public void onError(String error) {
                // On a network error the dialog closes and both sliders go back to 0, so the
                // driver can swipe again.
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog.cancel();
                }
                tv_status_text.setTextColor(getResources().getColor(R.color.colorwhite));
                seekBar.setProgress(0);
                myseek1.setProgress(0);
                tv_status_text.setVisibility(View.VISIBLE);
                Utility.printLog("JobDetailActivity Error" + error);
            }
        });
    }

    /**
     * Builds a one-element array of {lat, long, dist 0, bid, timestamp in ms} from the session
     * position. It stores the array in the route slot for 7 (pickup), 8 (arrived) or 9 (full
     * route); any other value builds the object but stores nothing.
     */
    private void EmptyRoute(int appointmentStatus) {
        JSONArray jsonArray = new JSONArray();
        Double prevLat = sessionManager.getDriverCurrentLat();
        Double prevLng = sessionManager.getDriverCurrentLng();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("lat", prevLat);
            jsonObject.put("long", prevLng);
            jsonObject.put("dist", 0);
            jsonObject.put("bid", sessionManager.getBid());
            jsonObject.put("timestamp", new Date().getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (appointmentStatus == 7) {
            jsonArray.put(jsonObject);
            sessionManager.setPickUpRouteArray(jsonArray.toString());
            Utility.printLog("aaa  PickUpRouteArray:" + sessionManager.getPickUpRouteArray());
        } else if (appointmentStatus == 8) {
            jsonArray.put(jsonObject);
            sessionManager.setArrivedRouteArray(jsonArray.toString());
            Utility.printLog("aaa ArrivedRouteArray:" + sessionManager.getArrivedRouteArray());
        } else if (appointmentStatus == 9) {
            jsonArray.put(jsonObject);
            sessionManager.setRouteArray(jsonArray.toString());
            Utility.printLog("aaa :RouteArray" + sessionManager.getRouteArray());
        }
    }

    /**
     * Closes the dialog and parses errFlag and errNum as integers; a non-numeric value throws
     * NumberFormatException. errFlag 0 applies the new status. errFlag 1 with errNum 75 shows a
     * timeout alert, 1 with 56 restarts the main activity in a fresh task, any other 1 goes to
     * Utility.apiErrorResponseHandler, and anything else shows errMsg in a toast.
     */
    private void updateAptStatusHandler(String result, String appointmentStatus) {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog.cancel();
        }

        UpdateStatusPojo updateStatusPojo = gson.fromJson(result, UpdateStatusPojo.class);
        int errFlag = Integer.parseInt(updateStatusPojo.getErrFlag());
        int errNum = Integer.parseInt(updateStatusPojo.getErrNum());
        String errMsg = updateStatusPojo.getErrMsg();

        if (errFlag == 0) {

            // Every successful status clears the stored route and resets the speed-timer flag, the
            // stored count and the static counter, and stops the running speed loop.
            sessionManager.setRouteArray("");
            sessionManager.setSpeedTimer(false);

            sessionManager.setSpeedTime("0");
            timerspeedcheck = 0;
            ArrivedActivity.runSpeedTimer = false;

            // OnTheWay resets the distance, marks the order as started and stores session status
            // 6, then shows the pickup address.
            if (AppConstants.getAptStatus_OnTheWay.value.equals(appointmentStatus)) {

                Bottomlayout.setVisibility(View.VISIBLE);
                Bottomlayout1.setVisibility(View.GONE);
                sessionManager.setDistance("0.0");
                sessionManager.setDistanceInDouble("");

                sessionManager.setIsOrderStarted(true);
                seekBar.setProgress(0);
                Utility.printLog("BABY STATUS :" + AppConstants.getAptStatus_OnTheWay.value);
                sessionManager.setAppointmentStatus(6);
                sessionManager.setBeginJourney(false);

                tv_status.setText(getResources().getString(R.string.on_the_way));
                tv_status_text.setText(getResources().getString(R.string.slide_to_arrived));
                appointmentDetailData.setStatus(AppConstants.getAptStatus_OnTheWay.value);

                tv_service_loc.setText(getResources().getString(R.string.pick_up));
                tv_passengerfulladdress.setText(appointmentDetailData.getAdr2());

                rl_timer.setVisibility(View.GONE);
                tv_cancel.setVisibility(View.GONE);

            } else if (AppConstants.getAptStatus_Arrived.value.equals(appointmentStatus)) {
                Bottomlayout.setVisibility(View.VISIBLE);
                Bottomlayout1.setVisibility(View.GONE);

                sessionManager.setDistance("0.0");
                sessionManager.setDistanceInDouble("");


                seekBar.setProgress(0);
                Utility.printLog("BABY STATUS :" + AppConstants.getAptStatus_Arrived.value);
                sessionManager.setAppointmentStatus(7);
                sessionManager.setBeginJourney(false);
                tv_status_text.setText(getResources().getString(R.string.slide_to_begin));
                appointmentDetailData.setStatus(AppConstants.getAptStatus_Arrived.value);
                tv_service_loc.setText(getResources().getString(R.string.pick_up));
                tv_passengerfulladdress.setText(appointmentDetailData.getAdr2());
                tv_status.setText(getResources().getString(R.string.at_pick_up));
                rl_timer.setVisibility(View.GONE);
                tv_cancel.setVisibility(View.VISIBLE);

                sessionManager.setStartCalDistance(true);

            } else if (AppConstants.getAptStatus_Begin.value.equals(appointmentStatus)) {

                Bottomlayout.setVisibility(View.GONE);
                Bottomlayout1.setVisibility(View.VISIBLE);

                ForegroundService.jsonArray = new JSONArray();
                ForegroundService.distancespd = 0;
                Utility.printLog("the BABYBABY:1....jsonArray2 .." + ForegroundService.jsonArray.length());

                sessionManager.setRouteArray("");
                Utility.printLog("BABY STATUS :" + AppConstants.getAptStatus_Begin.value);

                sessionManager.setSpeedTimer(false);

                sessionManager.setSpeedTime("0");
                timerspeedcheck = 0;
                ArrivedActivity.runSpeedTimer = false;

                sessionManager.setDistance("0.0");
                sessionManager.setDistanceInDouble("");

                sessionManager.setAppointmentStatus(8);
                sessionManager.setBeginJourney(true);
                sessionManager.setIsPassengerDropped(false);
                Utility.printLog("mapstatus1=" + sessionManager.getMapType() + "  " + sessionManager.getDropLatPub() + "  " + sessionManager.getDropLongPub());
                if (!sessionManager.getDropLatPub().equals("") || !sessionManager.getDropLongPub().equals("")) {
                    sessionManager.setDropLatPub("");
                    sessionManager.setDropLongPub("");

                }

                tv_status.setText(getResources().getString(R.string.pob));
                seekBar.setProgress(0);

                sessionManager.setBeginTime(Utility.getCurrentTimeFormat());
                appointmentDetailData.setStatus(AppConstants.getAptStatus_Begin.value);
                tv_status_text.setText(getResources().getString(R.string.on_the_up));
                tv_service_loc.setText(getResources().getString(R.string.drop_off));
                rl_timer.setVisibility(View.VISIBLE);
                tv_cancel.setVisibility(View.GONE);

                runTimer = true;
                jobTimer();

                Utility.printLog("the timer running...updateAptStatusHandler : " + sessionManager.getSpeedTimer());
                // The speed-timer flag was just set false above, so this branch starts SpeedTimer
                // on every successful Begin.
                if (!sessionManager.getSpeedTimer()) {
                    sessionManager.setSpeedTimer(true);
                    runSpeedTimer = true;
                    SpeedTimer();
                }

                if (!"".equals(appointmentDetailData.getDropAddress())) {
                    tv_passengerfulladdress.setText(appointmentDetailData.getDropAddress());
                } else {
                    tv_passengerfulladdress.setText("-Not Set-");
                }
            } else if (AppConstants.getAptStatus_Completed.value.equals(appointmentStatus)) {
                Utility.printLog("BABY STATUS :" + AppConstants.getAptStatus_Completed.value);
                sessionManager.setSpeedTimer(false);

                sessionManager.setSpeedTime("0");
                timerspeedcheck = 0;
                ArrivedActivity.runSpeedTimer = false;


                sessionManager.setpickuptime(updateStatusPojo.getAppointment_dt());
                sessionManager.setdropuptime(updateStatusPojo.getDrop_dt());
                sessionManager.setBeginJourney(false);
                sessionManager.setIsPassengerDropped(true);

                sessionManager.setBeginJourney(false);
                sessionManager.setIsPassengerDropped(true);
                ForegroundService.distancespd = 0;
                sessionManager.setDistance("0.0");
                sessionManager.setDistanceInDouble("0.0");


                Intent intent = new Intent(ArrivedActivity.this, MainActivity.class);
                sessionManager.setSid(appointmentDetailData.getSid());
                sessionManager.setBid(appointmentDetailData.getBid());
                sessionManager.setBookingDetails(appointmentDetailData);
                sessionManager.setInvoice(updateStatusPojo.getInvoice());

                sessionManager.setStartCalDistance(false);
                startActivity(intent);
                finish();

            }

            // For every status except Completed, the new status is published on the appointment's
            // channel with its booking id and date.
            VariableConstants.DRIVER_STATUS = appointmentStatus;

            Utility.printLog("getchannel publish =" + appointmentDetailData.getChn());
            if (!AppConstants.getAptStatus_Completed.value.equals(appointmentStatus)) {
                Utility.printLog("babyyyyyyyyyyyyyyyyyyyyyy ");
                MyPubnub.getInstance(ArrivedActivity.this).publishOrderStatus(appointmentDetailData.getBid(), appointmentDetailData.getChn(), appointmentDetailData.getDt(), appointmentStatus);
            }

        } else if (errFlag == 1 && errNum == 75) {
            // errNum 75 resets both sliders and shows the server message under the timeout title.
            seekBar.setProgress(0);
            myseek1.setProgress(0);
            myAlertDialogs.adNotificationAlert(ArrivedActivity.this, getString(R.string.connection_time_out), errMsg, true);
        } else if (errFlag == 1 && errNum == 56) {
            Intent intent = new Intent(ArrivedActivity.this, MainActivity.class);
            // errNum 56 clears the whole task and opens MainActivity, leaving no way back to this
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (errFlag == 1) {
            seekBar.setProgress(0);
            myseek1.setProgress(0);
            Utility.apiErrorResponseHandler(this, errNum, errMsg);
        } else {
            seekBar.setProgress(0);
            myseek1.setProgress(0);
            Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
        }

        // Runs after every server reply, successful or not, so the foreground service is restarted
        // if it has stopped.
        startFService();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        initMap(googleMap);
    }

    /**
     * Keeps the map, turns gestures on, turns the compass, toolbar and my-location layer off, and
     * puts the camera on the driver's stored position at zoom 16. Markers are added only when a
     * location permission is held.
     */
    private void initMap(GoogleMap googleMap) {
        googleMapJobDtlAct = googleMap;
        googleMapJobDtlAct.getUiSettings().setAllGesturesEnabled(true);
        googleMapJobDtlAct.getUiSettings().setScrollGesturesEnabled(true);
        googleMapJobDtlAct.getUiSettings().setCompassEnabled(false);
        googleMapJobDtlAct.getUiSettings().setMapToolbarEnabled(false);
        googleMapJobDtlAct.setMyLocationEnabled(false);
        googleMapJobDtlAct.getUiSettings().setMyLocationButtonEnabled(true);
        LatLng latLng = new LatLng(sessionManager.getDriverCurrentLat(), sessionManager.getDriverCurrentLng());
        googleMapJobDtlAct.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        googleMapJobDtlAct.getUiSettings().setZoomControlsEnabled(false);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            //When User stops changing the Camera
            googleMapJobDtlAct.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    // When the camera settles within 600 m of the driver, it moves back onto the
                    // driver. For example, a pan of 300 m snaps back, while a pan of 800 m stays
                    // where it is.
                    double lat = googleMapJobDtlAct.getCameraPosition().target.latitude;
                    double lng = googleMapJobDtlAct.getCameraPosition().target.longitude;

                    double distance = ForegroundService.distance(sessionManager.getDriverCurrentLat(), sessionManager.getDriverCurrentLng(), lat, lng, "meters");

                    if (distance < 600) {
                        LatLng latLng = new LatLng(sessionManager.getDriverCurrentLat(), sessionManager.getDriverCurrentLng());
                        googleMapJobDtlAct.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                        googleMapJobDtlAct.getUiSettings().setZoomControlsEnabled(false);
                    }
                }
            });


            // Code 12345 checks the location permissions and, if granted, draws the markers for
            // the current status.
            onPermissionsCheck(12345);
        }
    }

    /**
     * From API 23 on, it asks for the call permission (100) or the location permissions (12345)
     * and goes ahead only if they are already granted; a pending request finishes in
     * onRequestPermissionsResult. Before API 23 permissions are granted at install, so it acts
     * directly. The map is cleared before markers are drawn so repeated calls do not stack them.
     */
    private void onPermissionsCheck(final int RequestPermissionCode) {
        myPermissionConstantsArrayList = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (RequestPermissionCode) {

                case 100:
                    myPermissionConstantsArrayList = new ArrayList<>();
                    myPermissionConstantsArrayList.add(AppPermissionsRunTime.MyPermissionConstants.PERMISSION_CALL);
                    if (AppPermissionsRunTime.checkPermission(ArrivedActivity.this, myPermissionConstantsArrayList, 100)) {
                        onPermissionGranted(100);
                    }
                    break;

                case 12345:
                    myPermissionConstantsArrayList.add(AppPermissionsRunTime.MyPermissionConstants.PERMISSION_ACCESS_FINE_LOCATION);
                    myPermissionConstantsArrayList.add(AppPermissionsRunTime.MyPermissionConstants.PERMISSION_ACCESS_COARSE_LOCATION);
                    if (AppPermissionsRunTime.checkPermission(ArrivedActivity.this, myPermissionConstantsArrayList, 12345)) {

                        if (googleMapJobDtlAct != null) {
                            googleMapJobDtlAct.clear();
                            googleMapJobDtlAct.setMyLocationEnabled(false);
                        }

                        onPermissionGranted(12345);
                    }

                    break;


            }
        } else {
            switch (RequestPermissionCode) {


                case 100:
                    startActivity(dialIntent);
                    break;

                case 12345:
                    if (googleMapJobDtlAct != null) {
                        googleMapJobDtlAct.clear();
                        googleMapJobDtlAct.setMyLocationEnabled(false);
                    }

                    onPermissionGranted(12345);
                    break;


            }
        }


    }

    /**
     * Code 100 starts the stored dialIntent. Code 12345 uses the driver's position as the first
     * point. The second point is the appointment's lt/lg before arrival, or its drop coordinates
     * from Arrived on. A second point left at 0 makes addMarkers skip the drop marker.
     */
    private void onPermissionGranted(int RequestCode) {
        switch (RequestCode) {

            case 100:
                // with permissions granted
                startActivity(dialIntent);
                break;

            case 12345:

                double pic_lat = 0;
                double pick_long = 0;
                double drop_lat = 0;
                double drop_long = 0;


                if (AppConstants.getAptStatus_Accepted.value.equals(appointmentDetailData.getStatus())) {

                    pic_lat = sessionManager.getDriverCurrentLat();
                    pick_long = sessionManager.getDriverCurrentLng();

                    drop_lat = Double.parseDouble(appointmentDetailData.getLt());
                    drop_long = Double.parseDouble(appointmentDetailData.getLg());
                } else if (AppConstants.getAptStatus_OnTheWay.value.equals(appointmentDetailData.getStatus())) {

                    pic_lat = sessionManager.getDriverCurrentLat();
                    pick_long = sessionManager.getDriverCurrentLng();
                    drop_lat = Double.parseDouble(appointmentDetailData.getLt());
                    drop_long = Double.parseDouble(appointmentDetailData.getLg());

                } else if (AppConstants.getAptStatus_Arrived.value.equals(appointmentDetailData.getStatus())) {

                    pic_lat = sessionManager.getDriverCurrentLat();
                    pick_long = sessionManager.getDriverCurrentLng();

                    // Only the drop latitude is checked, so whenever it is non-empty the drop
                    // longitude must also parse as a number.
                    if ((appointmentDetailData.getDropLat() != null) && !"".equals(appointmentDetailData.getDropLat())) {
                        drop_lat = Double.parseDouble(appointmentDetailData.getDropLat());
                        drop_long = Double.parseDouble(appointmentDetailData.getDropLong());
                    }
                } else if (AppConstants.getAptStatus_Begin.value.equals(appointmentDetailData.getStatus())) {

                    pic_lat = sessionManager.getDriverCurrentLat();
                    pick_long = sessionManager.getDriverCurrentLng();
                    if ((appointmentDetailData.getDropLat() != null) && !"".equals(appointmentDetailData.getDropLat())) {
                        drop_lat = Double.parseDouble(appointmentDetailData.getDropLat());
                        drop_long = Double.parseDouble(appointmentDetailData.getDropLong());
                    }
                }
                addMarkers(pic_lat, pick_long, drop_lat, drop_long);
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {

            case 100:
                if (grantResults.length > 0) {
                    isDeninedRTPs = false;
                    //Only the first requested permission is checked
                    if (permissions.length > 0) {
                        String permission = permissions[0];

                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            isDeninedRTPs = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                showRationaleRTPs = shouldShowRequestPermissionRationale(permission);
                            }
                        }
                    }

                    onPermissionResult(100);
                }
                break;

            case 12345:
                if (grantResults.length > 0) {
                    isDeninedRTPs = false;
                    //Only the first requested permission is checked
                    if (permissions.length > 0) {
                        String permission = permissions[0];

                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            isDeninedRTPs = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                showRationaleRTPs = shouldShowRequestPermissionRationale(permission);
                            }
                        }
                    }

                    onPermissionResult(12345);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A denial without a rationale opens the denial dialog. A denial with a rationale asks again
     * with the current permission list. A grant continues in onPermissionGranted with the same
     * code.
     */
    private void onPermissionResult(int RequestPermissionCode) {
        if (isDeninedRTPs) {
            if (!showRationaleRTPs) {
                AppPermissionsRunTime.aDialogOnPermissionDenied(ArrivedActivity.this);
            } else {
                AppPermissionsRunTime.checkPermission(ArrivedActivity.this, myPermissionConstantsArrayList, RequestPermissionCode);
            }
        } else {
            onPermissionGranted(RequestPermissionCode);
        }
    }

    /**
     * Waits for a global layout of the map view so the map has a size before the camera moves, and
     * the listener removes itself after its first run. The drop marker is added only when both
     * drop coordinates are non-zero; the camera is put on the pickup point at zoom 16.
     */
    private void addMarkers(final double pick_latitude, final double pick_longitude, final double drop_latitude, final double drop_longitude) {
        final View mapView = mapFragment.getView();
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    LatLngBounds.Builder bld = new LatLngBounds.Builder();

                    LatLng pickupLatlng = new LatLng(pick_latitude, pick_longitude);
                    bld.include(pickupLatlng);

                    addPickUpMarkers(pickupLatlng);


                    if (drop_latitude != 0 && drop_longitude != 0) {

                        LatLng dropLatlng = new LatLng(drop_latitude, drop_longitude);
                        bld.include(dropLatlng);
                        addDropMarkers(dropLatlng);
                    }
                    Utility.printLog("ArrivedActivity pickupLatlng = " + pickupLatlng);
                    googleMapJobDtlAct.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLatlng, 16));

                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                }
            });
        }
    }

    /**
     * Adds the marker at the pickup point. When the session image URL is non-empty, Picasso loads
     * that image, resized to 40 by 80, into the marker. Any exception is printed and no marker is
     * added.
     */
    private void addPickUpMarkers(LatLng pickupLatlng) {

        try {
            marker = new PicassoMarker(googleMapJobDtlAct.addMarker(new MarkerOptions().position(pickupLatlng)));
            Utility.printLog("Picasso : " + sessionManager.getTypeImage());
            if (!"".equals(sessionManager.getTypeImage())) {

                String url = sessionManager.getTypeImage();
                Picasso.with(this).load(url).resize(40, 80).into(marker);
            }
            setCarMarker(pickupLatlng);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves the camera to the point at zoom 16, and moves the marker there too when one exists.
     */
    public void setCarMarker(LatLng latLng) {

        googleMapJobDtlAct.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        googleMapJobDtlAct.getUiSettings().setZoomControlsEnabled(false);

        if (marker != null) {
            marker.getmMarker().setPosition(latLng);
        }
    }

    /**
     * Computes the bearing from the previous fix to the current one; on the first fix both are the
     * same point, so the bearing is 0. While a marker exists it animates the marker over 500 ms in
     * 20 ms steps, then moves the camera to the new fix.
     */
    public void setCarMarker1(Location location) {

        mCurrentLoc = location;
        if (mPreviousLoc == null)
            mPreviousLoc = location;

        final float bearing = mPreviousLoc.bearingTo(mCurrentLoc);

        if (marker != null) {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final long duration = 500;

            final Projection proj = googleMapJobDtlAct.getProjection();
            // The start point goes through the map projection to the screen and back, so it is the
            // map position of the previous fix as currently drawn.
            final Point startPoint = proj.toScreenLocation(new LatLng(mPreviousLoc.getLatitude(), mPreviousLoc.getLongitude()));
            final LatLng startLatLng = proj.fromScreenLocation(startPoint);
            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation(
                            (float) elapsed / duration);
                    // Linear interpolation: with start longitude 77.00, current 77.01 and t = 0.4,
                    // the result is 0.4 × 77.01 + 0.6 × 77.00 = 77.004.
                    double lng = t * mCurrentLoc.getLongitude() + (1 - t)
                            * startLatLng.longitude;
                    double lat = t * mCurrentLoc.getLatitude() + (1 - t)
                            * startLatLng.latitude;


                    marker.getmMarker().setPosition(new LatLng(lat, lng));
                    marker.getmMarker().setAnchor(0.5f, 0.5f);
                    marker.getmMarker().setRotation(bearing);
                    marker.getmMarker().setFlat(true);

                    // Frames stop once t reaches 1, that is once 500 ms have passed since the
                    // start.
                    if (t < 1.0) {
                        handler.postDelayed(this, 20);
                    }

                }
            });
        }

        // Each frame reads the mCurrentLoc field, so a newer fix arriving during an animation
        // moves its target to that fix.
        mPreviousLoc = mCurrentLoc;
        setCarMarker(new LatLng(location.getLatitude(), location.getLongitude()));


    }

    /**
     * Draws the drop point with a fixed drawable icon; no reference to this marker is kept.
     */
    private void addDropMarkers(LatLng dropLatLngs) {
        googleMapJobDtlAct.addMarker(new MarkerOptions().position(dropLatLngs).icon(BitmapDescriptorFactory.fromResource(R.drawable.on_the_way_marker_icon)));
    }

    @Override
    protected void onPause() {
        super.onPause();

        runTimer = false;
        unregisterReceiver(receiver);
        locationUtil.destroy_Location_Update();
        if (gpsListner != null) {
            lm.removeGpsStatusListener(gpsListner);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.ll_address:
                findPlace();
                break;

            case R.id.tv_cancel:
                tag = 0;
                Intent cancelIntent = new Intent(ArrivedActivity.this, CancelActivity.class);
                cancelIntent.putExtra("bid", appointmentDetailData.getBid());
                cancelIntent.putExtra("sid", appointmentDetailData.getSid());
                startActivity(cancelIntent);
                break;
            case R.id.iv_phone:
                // A "+" is added in front of the number when it has none, and the number is shown
                // in the confirm dialog before any call.
                if (appointmentDetailData.getCustomerPone().contains("+")) {
                    showAlertDialogForCall(appointmentDetailData.getCustomerPone());
                } else {
                    showAlertDialogForCall("+" + appointmentDetailData.getCustomerPone());
                }
                break;
            case R.id.iv_textmsg:
                String mob = "";
                if (appointmentDetailData.getCustomerPone().contains("+"))
                    mob = appointmentDetailData.getCustomerPone();
                else
                    mob = ("+" + appointmentDetailData.getCustomerPone());

                // Opens the messaging app with the number as the "address" extra, using the
                // MMS/SMS directory type.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", mob);
                startActivity(sendIntent);

                break;
            case R.id.rl_navGMap:
                // Before arrival the target is the appointment's lt/lg. At Arrived it is the drop
                // point when one is set. At Begin it is the session drop point for manual bookings
                // and the appointment's drop point otherwise. Any case left unset stays 0,0.
                double lat = 0, longi = 0;

                if (AppConstants.getAptStatus_Accepted.value.equals(appointmentDetailData.getStatus())) {

                    lat = Double.parseDouble(appointmentDetailData.getLt());
                    longi = Double.parseDouble(appointmentDetailData.getLg());
                } else if (AppConstants.getAptStatus_OnTheWay.value.equals(appointmentDetailData.getStatus())) {
                    lat = Double.parseDouble(appointmentDetailData.getLt());
                    longi = Double.parseDouble(appointmentDetailData.getLg());
                } else if (AppConstants.getAptStatus_Arrived.value.equals(appointmentDetailData.getStatus())) {

                    if ((appointmentDetailData.getDropLat() != null) && !"".equals(appointmentDetailData.getDropLat())) {
                        lat = Double.parseDouble(appointmentDetailData.getDropLat());
                        longi = Double.parseDouble(appointmentDetailData.getDropLong());
                    }
                } else if (AppConstants.getAptStatus_Begin.value.equals(appointmentDetailData.getStatus())) {

                    if (appointmentDetailData.getMannualBooking().equals("1")) {
                        if ((sessionManager.getDropLat() != null) && !"".equals(sessionManager.getDropLat())) {
                            lat = Double.parseDouble(sessionManager.getDropLat());
                            longi = Double.parseDouble(sessionManager.getDropLong());
                        }

                    } else {
                        if ((appointmentDetailData.getDropLat() != null) && !"".equals(appointmentDetailData.getDropLat())) {
                            lat = Double.parseDouble(appointmentDetailData.getDropLat());
                            longi = Double.parseDouble(appointmentDetailData.getDropLong());
                        }
                    }

                }

                lat_gm = lat;
                lng_gm = longi;

                //Condition is for the Draw Over other Apps permission for Marshmallow and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //Start ShortCutService only when permission granted
                    if (Settings.canDrawOverlays(this)) {

                        // The ShortCutService overlay starts before Google Maps opens; onResume
                        // closes it on return.
                        startService(new Intent(ArrivedActivity.this, ShortCutService.class));
                        startGoogleMap();
                    } else {
                        //Draw Over other Apps permission is not available
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));//Navigate user to the permission settings page.
                        // The result comes back in onActivityResult with code 2084, which opens
                        // Google Maps only if the overlay permission was granted.
                        startActivityForResult(intent, 2084);
                    }
                } else {
                    startService(new Intent(ArrivedActivity.this, ShortCutService.class));
                    startGoogleMap();
                }

                break;

            case R.id.rl_navWaze:

                // Chooses the target in the same way as the Google Maps case, but passes it
                // straight to startWazeMap without any overlay permission check.
                double lat1 = 0, longi1 = 0;

                if (AppConstants.getAptStatus_Accepted.value.equals(appointmentDetailData.getStatus())) {

                    lat1 = Double.parseDouble(appointmentDetailData.getLt());
                    longi1 = Double.parseDouble(appointmentDetailData.getLg());
                } else if (AppConstants.getAptStatus_OnTheWay.value.equals(appointmentDetailData.getStatus())) {
                    lat1 = Double.parseDouble(appointmentDetailData.getLt());
                    longi1 = Double.parseDouble(appointmentDetailData.getLg());
                } else if (AppConstants.getAptStatus_Arrived.value.equals(appointmentDetailData.getStatus())) {

                    if ((appointmentDetailData.getDropLat() != null) && !"".equals(appointmentDetailData.getDropLat())) {
                        lat1 = Double.parseDouble(appointmentDetailData.getDropLat());
                        longi1 = Double.parseDouble(appointmentDetailData.getDropLong());
                    }
                } else if (AppConstants.getAptStatus_Begin.value.equals(appointmentDetailData.getStatus())) {

                    if (appointmentDetailData.getMannualBooking().equals("1")) {
                        if ((sessionManager.getDropLat() != null) && !"".equals(sessionManager.getDropLat())) {
                            lat1 = Double.parseDouble(sessionManager.getDropLat());
                            longi1 = Double.parseDouble(sessionManager.getDropLong());
                        }

                    } else {
                        if ((appointmentDetailData.getDropLat() != null) && !"".equals(appointmentDetailData.getDropLat())) {
                            lat1 = Double.parseDouble(appointmentDetailData.getDropLat());
                            longi1 = Double.parseDouble(appointmentDetailData.getDropLong());
                        }
                    }

                }

                startWazeMap(lat1, longi1);
                break;

            case R.id.iv_location_update:

                // Moves the camera back to the driver's stored position at zoom 16.
                LatLng latLng = new LatLng(sessionManager.getDriverCurrentLat(), sessionManager.getDriverCurrentLng());
                googleMapJobDtlAct.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                googleMapJobDtlAct.getUiSettings().setZoomControlsEnabled(false);
                break;

        }
    }

    /**
     * Opens the full-screen place picker with request code 111. If Play Services throws, nothing
     * opens and no message is shown.
     */
    private void findPlace() {
        try {
            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                            .build(ArrivedActivity.this);
            startActivityForResult(intent, 111);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
        }
    }

    /**
     * Code 111 with RESULT_OK stores the place's address and coordinates in the session as the
     * drop point and shows the address. Code 2084 either opens the overlay and Google Maps or
     * closes the screen. Every code other than 2084, including 111, is also passed to super.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 111) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                String fullName = (String) place.getAddress();
                Utility.printLog("the selected address is : " + fullName);

                sessionManager.setDropLoc(fullName);
                sessionManager.setDropLat(String.valueOf(place.getLatLng().latitude));
                sessionManager.setDropLong(String.valueOf(place.getLatLng().longitude));

                tv_passengerfulladdress.setText(place.getAddress());


            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                Log.i("TAG123", status.getStatusMessage());

            }
        }

        //Called When reached Draw over other apps page after Settings
        if (requestCode == 2084) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {

                    startService(new Intent(ArrivedActivity.this, ShortCutService.class));
                    startGoogleMap();

                } else {
                    Toast.makeText(this, "Draw over other app permission not available. Closing the application", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }


        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void startGoogleMap() {
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale. %f
        // prints six decimals, for example 12.9716 becomes 12.971600.
        String format = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", sessionManager.getDriverCurrentLat(), sessionManager.getDriverCurrentLng(), lat_gm, lng_gm);
        Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(format));
        // The class name sends the intent directly to the Google Maps app's activity.
        intent1.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(intent1);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Opens Waze with navigation to the point. When no app handles the waze: scheme,
     * ActivityNotFoundException opens the store page for Waze.
     */
    private void startWazeMap(double lat, double longi) {
        try {
            String url = "waze://?ll=" + lat + "," + longi + "&navigate=yes";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.waze"));
            startActivity(intent);
        }
    }


    /**
     * Ticks every 1000 ms while runTimer is true: adds one second, updates the text and applies
     * any pending session drop address. The first tick that finds runTimer false saves the current
     * time as the pause time and the seconds as elapsed, then stops.
     */
    private void jobTimer() {

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (runTimer) {
                    timecunsumedsecond++;
                    tv_timer.setText(getDurationString(timecunsumedsecond));
                    handler.postDelayed(this, 1000);


                    // A drop address waiting in the session is copied into the appointment once
                    // and then cleared, the same way updateLocation does it.
                    if (!"".equals(sessionManager.getDropAdr())) {
                        appointmentDetailData.setDropAddress(sessionManager.getDropAdr());
                        appointmentDetailData.setDropLat(sessionManager.getDropLat());
                        appointmentDetailData.setDropLong(sessionManager.getDropLong());

                        if (AppConstants.getAptStatus_Begin.value.equals(appointmentDetailData.getStatus())) {
                            if (appointmentDetailData.getDropAddress() != null && !"".equals(appointmentDetailData.getDropAddress())) {
                                tv_passengerfulladdress.setText(appointmentDetailData.getDropAddress());
                            } else {
                                tv_passengerfulladdress.setText("-Not Set-");
                            }
                        }

                        sessionManager.setDropAdr("");
                        sessionManager.setDropLat("");
                        sessionManager.setDropLong("");

                    }

                } else {
                    sessionManager.setTimeWhile_Paused(String.valueOf(System.currentTimeMillis()));
                    //Elapsed time is stored in seconds
                    sessionManager.setElapsedTime(timecunsumedsecond);
                }
            }
        }, 1000);

    }


    /**
     * Shared by the timer loop, onResume and onPause; it starts true.
     */
    private boolean runTimer = true;

    /**
     * Splits the seconds into hours, minutes and seconds. For example 3725 becomes 1 h, 2 min and
     * 5 s, shown as "01 : 02 : 05". Hours of 100 or more show all their digits.
     */
    private String getDurationString(int seconds) {

        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        return twoDigitString(hours) + " : " + twoDigitString(minutes) + " : " + twoDigitString(seconds);
    }

    /**
     * 0 gives "00", 1 to 9 get a leading zero, for example 7 gives "07", and 10 or more are shown
     * as they are.
     */
    private String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }


    /**
     * Shows a dialog titled with the number that cannot be dismissed by tapping outside. Call
     * builds an ACTION_CALL intent and goes through permission check 100 before dialing.
     */
    private void showAlertDialogForCall(final String phoneNo) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ArrivedActivity.this);
        builder.setTitle(phoneNo);
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNo));
                onPermissionsCheck(100);

            }
        });


        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        myPubnub.getPubnubInstance().removeListener(subscribeCallback);
        finish();
    }

    /**
     * True from the moment the receiver opens a drop-update dialog until its OK button is pressed.
     */
    final boolean[] dialogopen = {false};

    /**
     * On OK, the appointment's drop address is taken from VariableConstants.address and its
     * coordinates from lt and lg. The address view changes only when the session status is 8, and
     * all of the app's notifications are cancelled.
     */
    public void showAlertLocationUpdate(final String lt, final String lg, String dropAdrress) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(ArrivedActivity.this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.alert));
        alertDialogBuilder.setMessage(getResources().getString(R.string.dropAdrsCheck));

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {

                dialogopen[0] = false;
                Utility.printLog("drop location before : " + appointmentDetailData.getDropAddress());
                Utility.printLog("drop location before :dropAdrress : " + VariableConstants.address);
                appointmentDetailData.setDropAddress(VariableConstants.address);
                Utility.printLog("drop location updated : " + appointmentDetailData.getDropAddress());
                appointmentDetailData.setDropLat(lt);
                appointmentDetailData.setDropLong(lg);

                if (sessionManager.getAppointmentStatus() == 8) {
                    tv_passengerfulladdress.setText(appointmentDetailData.getDropAddress());
                    tv_service_loc.setText(getResources().getString(R.string.drop_off));
                }

                NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancelAll();

                dialog1.dismiss();
            }
        });


        final android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();

    }

    @Override
    public void updateLocation(Location new_location) {

        if (sessionManager.getAppointmentStatus() == 8) {
            speed = new_location.getSpeed();
            speed = (float) (speed * 3.6);
            Utility.printLog("the speed is : " + speed);
            Utility.printLog("the speed is : " + sessionManager.getSpeedTimer());
            Utility.printLog("the speed is : " + sessionManager.getSpeedTime());
            if (speed <= sessionManager.getspeedLimit()) {
                runSpeedTimer = true;
                if (VariableConstants.TimerCal) {
                    VariableConstants.TimerCal = false;
                    runSpeedTimer = true;
                    SpeedTimer();
                }
            } else {
                VariableConstants.TimerCal = true;
                runSpeedTimer = false;
            }
        }

        // Each fix animates the car marker and moves the camera there.
        if (new_location != null) {
            Utility.printLog("ArrivedActivity location  = " + new LatLng(new_location.getLatitude(), new_location.getLongitude()));
            setCarMarker1(new_location);
        }

        try {
            double distMile = sessionManager.getDistance();
            Utility.printLog("distance is : " + sessionManager.getDistance());
            Utility.printLog("distance is : " + sessionManager.getDistanceInDouble());


            // Refreshes the distance with two decimals. Any exception while reading or formatting
            // it is printed and the old text stays.
            tv_distance.setText(" " + String.format("%.2f", distMile) + " " + sessionManager.getDistanceType());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A drop address waiting in the session is applied once and cleared; during Begin the
        // address view shows it, or "-Not Set-" when it is empty.
        if (!"".equals(sessionManager.getDropAdr())) {

            appointmentDetailData.setDropAddress(sessionManager.getDropAdr());
            appointmentDetailData.setDropLat(sessionManager.getDropLat());
            appointmentDetailData.setDropLong(sessionManager.getDropLong());
            if (AppConstants.getAptStatus_Begin.value.equals(appointmentDetailData.getStatus())) {

                if (appointmentDetailData.getDropAddress() != null && !"".equals(appointmentDetailData.getDropAddress())) {
                    tv_passengerfulladdress.setText(appointmentDetailData.getDropAddress());
                } else {
                    tv_passengerfulladdress.setText("-Not Set-");
                }
            }

            sessionManager.setDropAdr("");
            sessionManager.setDropLat("");
            sessionManager.setDropLong("");
        }
    }

    @Override
    public void location_Error(String error) {

    }

    /**
     * Starts ForegroundService with its start action only when it is not already running, so
     * calling this from onResume and after each reply does not start duplicates.
     */
    public void startFService() {
        if (!Utility.isMyServiceRunning(ForegroundService.class, ArrivedActivity.this)) {

            Intent startIntent = new Intent(ArrivedActivity.this, ForegroundService.class);
            startIntent.setAction("com.labaih.foregroundservice.action.startforeground");
            startService(startIntent);
        }
    }

    private class BackgroundGetAddress extends AsyncTask<String, Void, String> {
        String lat, lng;
        List<Address> address;


        @Override
        protected String doInBackground(String... loc) {

            String responseString = "";
            try {

                Log.i("SignatureAct", "GeoCoder LatLong test lat " + loc[0]);
                Log.i("SignatureAct", "GeoCoder LatLong test lon " + loc[1]);

                lat = loc[0];
                lng = loc[1];

                if (lat != null && lng != null) {

                    Geocoder geocoder = new Geocoder(ArrivedActivity.this);

                    // Asks for at most one result, so only the best match is used.
                    address = geocoder.getFromLocation(Double.parseDouble(loc[0]),
                            Double.parseDouble(loc[1]), 1);

                    String addressString = "";

                    if (address != null && address.size() > 0) {

                        addressString = addressString + address.get(0).getAddressLine(0);
                        if (address.get(0).getAddressLine(1) != null) {
                            addressString = addressString + ", " + address.get(0).getAddressLine(1);
                        }

                        responseString = addressString;
                    }
                }


            } catch (IOException e) {
                e.printStackTrace();
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null && !"".equals(result)) {

                dropAdrs = result;
                updateAptStatus(AppConstants.getAptStatus_Completed.value);
            } else {
                dropAdrs = "";

                new BackgroundGeocodingTask().execute();
            }
        }
    }

    /**
     * Fallback lookup through the web geocoding service for the driver's stored position. Status
     * "OK" gives the first result's formatted address. Otherwise the result is empty, and then the
     * dialog closes and both sliders reset without completing the trip.
     */
    private class BackgroundGeocodingTask extends AsyncTask<String, Void, String> {

        GeocodingResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... loc) {

            String url;
            String responseString = "";
            url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="
                    + sessionManager.getDriverCurrentLat() + "," + sessionManager.getDriverCurrentLng() + "&sensor=false&key="
                    + "YOUR_GOOGLE_API_KEY";

            String stringResponse = Utility.getStringRequest(url);

            // A null reply leaves response null, and the task returns an empty string.
            if (stringResponse != null)
                response = gson.fromJson(stringResponse, GeocodingResponse.class);

            if (response != null && response.getStatus().equals("OK")) {

                responseString = responseString + response.getResults().get(0).getFormatted_address();
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null && !"".equals(result)) {

                dropAdrs = result;
                updateAptStatus(AppConstants.getAptStatus_Completed.value);
            } else {
                dropAdrs = "";
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                seekBar.setProgress(0);
                myseek1.setProgress(0);
            }
        }
    }

    /**
     * Counts seconds while runSpeedTimer is true and stores each new count in the session so
     * onCreate can restore it. Once the flag is false the loop only logs the final count and stops
     * rescheduling.
     */
    private void SpeedTimer() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utility.printLog("the timer running .." + runSpeedTimer);
                if (runSpeedTimer) {
                    timerspeedcheck++;
                    Utility.printLog("the timer running .." + timerspeedcheck);
                    handler.postDelayed(this, 1000);
                    sessionManager.setSpeedTime(String.valueOf(timerspeedcheck));
                } else {
                    Utility.printLog("the timer running .." + timerspeedcheck);
                }
            }
        }, 1000);
    }

}
