/*
 * Runs a driver's home screen: a map centred on the driver's stored position with a car marker, an
 * on/off-duty toggle confirmed by the server, and a manual trip start where the driver picks a
 * passenger count. onCreate builds the dialogs, helpers and broadcast receiver; onCreateView
 * inflates the layout and requests the map asynchronously. Each onResume registers the receiver
 * and asks the server for the appointment status. appointmentStatusHandler then opens the trip or
 * invoice screen, or syncs the duty layouts and starts or stops the location and foreground
 * services. Positions flow from updateLocation into SessionManager, and other methods read them
 * back; all three network calls share the single progress dialog mDialog.
 */
package com.app.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.app.citycabs.ArrivedActivity;
import com.app.citycabs.InvoiceActivity1;
import com.app.citycabs.R;
import com.app.citycabs.ShortCutService;
import com.app.pojo.AppointmentDetailData;
import com.app.pojo.AppointmentStatusPojo;
import com.app.utility.AppConstants;
import com.app.utility.ApplicationController;
import com.app.utility.ForegroundService;
import com.app.utility.LocationService;
import com.app.utility.LocationUtil;
import com.app.utility.MyAlertDialogs;
import com.app.utility.MyPubnub;
import com.app.utility.OkHttp3Connection;
import com.app.utility.PicassoMarker;
import com.app.utility.PopupActivity;
import com.app.utility.SessionManager;
import com.app.utility.Utility;
import com.app.utility.VariableConstants;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationUtil.GetLocationListener so LocationUtil can push fixes into updateLocation
 * and errors into location_Error.
 */
public class HomeFrag extends Fragment implements LocationUtil.GetLocationListener{

    /**
     * Stays null until onMapReady runs, so every method that touches the map checks it first.
     */
    private GoogleMap googleMapHomeFrag;
    /**
     * Set in onRunTimePermissionGranted. Picasso loads the car-type image into it, and
     * setCarMarker moves the wrapped map marker.
     */
    private PicassoMarker marker;
    private SessionManager sessionManager;
    /**
     * Last fix from updateLocation: index 0 is latitude, index 1 is longitude.
     */
    private double[] latLng = new double[2];
    /**
     * isDeninedRTPs starts true, is cleared in onRunTimePermissionGranted, and is set again when
     * any requested location permission comes back denied. showRationaleRTPs records, for the
     * first denied permission, whether the system would show a rationale;
     * onRunTimePermissionDenied uses it to choose between asking again and showing a dialog.
     */
    private boolean isDeninedRTPs = true, showRationaleRTPs = false;
   /**
    * Request code that onRequestPermissionsResult matches before handling a result; other codes go
    * to the superclass.
    */
   private final int REQUEST_CODE_PERMISSION_MULTIPLE = 123;
    /**
     * One progress dialog shared by manualBookingDriver, updateMasterStatus and
     * getMasterAppointmentStatus: each shows it before posting and dismisses it in both callbacks.
     */
    private ProgressDialog mDialog;
    private LocationUtil locationUtilObj;
    private MyPubnub myPubnub;
    private Gson gson;
    /**
     * on_lay is visible while the driver is on duty and off_lay while off. Tapping either one asks
     * the server for the opposite status.
     */
    private LinearLayout on_lay, off_lay;
    private TextView tvTripsToday, tvEarningsToday, tvWallet, tvLastTripPrice,tv_manually_start_trip, tvLastTripTime, tvLastTripCarType;
    private ImageView iv_location_update;
    private MediaPlayer mediaPlayer;
    /**
     * The two booking dialogs are created once in onCreate and reused, with their content set
     * again each time they open. mandatoryFieldPopup comes from mandatoryUpdate.
     */
    private Dialog mandatoryFieldPopup,ConformBookingDialog,SelectNumPassDialog;
    /**
     * Built in onCreate. onResume registers the receiver with this filter and onPause unregisters
     * it, so broadcasts are handled only while the fragment is resumed.
     */
    private IntentFilter filter;
    private BroadcastReceiver receiver;
    private MyAlertDialogs myAlertDialogs;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat simpleDateFormat, sdfStandard;
    /**
     * Kept as a field so onCreateView can detach the earlier view from its old parent before
     * inflating again.
     */
    private View view;



    /**
     * Runs once per fragment instance and creates the objects that onCreateView, onResume and the
     * click handlers use later.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConformBookingDialog=new Dialog(getContext());
        SelectNumPassDialog=new Dialog(getContext());

        // A window feature must be requested before any content is set; ConformDialog and
        // SelectNumPassDialog call setContentView only later.
        ConformBookingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        SelectNumPassDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        sessionManager = new SessionManager(getActivity());
        mDialog = Utility.GetProcessDialog(getActivity());
        myPubnub=MyPubnub.getInstance(getActivity());
        gson = new Gson();

            // Passes this fragment as the listener, so fixes arrive in updateLocation.
            locationUtilObj = new LocationUtil(getActivity(), this);


        simpleDateFormat = new SimpleDateFormat("h:mm a",Locale.US);
        sdfStandard = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        myAlertDialogs = new MyAlertDialogs();
        // Sound played in onResume when a passenger-cancel flag is pending.
        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.fare);
        // Built up front and kept hidden; appointmentStatusHandler shows it when the installed
        // version is older than the one the server requires.
        mandatoryFieldPopup = mandatoryUpdate(getActivity());
        // Matches five intent actions. The receiver below ignores which action arrived and
        // branches only on the "action" string extra.
        filter = new IntentFilter();
        filter.addAction("com.towtray.driver.push");
        filter.addAction("com.driver.push");
        filter.addAction("com.embed.anddroidpushntificationdemo11.push");

        filter.addAction("com.app.driverapp.internetStatus");
        filter.addAction("com.app.labaih.intent.action.PUBNUB_MESSAGE");
        // Dispatches on the "action" extra. Codes 7 and 51 refresh the appointment status. Codes
        // 11, 12 and 111 show the "payload" extra in a notification alert, 12 and 111 with the
        // last flag true. Code 13 shows the payload as the alert title, code 9 shows the fixed tip
        // message, and code 420 shows the stored notification message. Any other code does
        // nothing.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A broadcast with no extras makes bucket null, and the resulting exception is
                // caught below and only printed, like any failure inside a branch.
                try {
                    Bundle bucket = intent.getExtras();
                    String action = bucket.getString("action");
                    if ("7".equals(action) || "51".equals(action)) {
                        getMasterAppointmentStatus();
                    } else if ("11".equals(action)) {
                        String title = getResources().getString(R.string.admin_push_tittle);
                        String msg = bucket.getString("payload");
                        myAlertDialogs.adNotificationAlert(getActivity(), title, msg, false);

                    } else if ("12".equals(action)) {
                        String title = getResources().getString(R.string.no_network);
                        String msg = bucket.getString("payload");
                        myAlertDialogs.adNotificationAlert(getActivity(), title, msg, true);

                    } else if ("13".equals(action)) {
                        String body = getResources().getString(R.string.alert);
                        String title = bucket.getString("payload");
                        Utility.showAlertDialog(body, title, getActivity());

                    } else if ("9".equals(action)) {

                        Utility.showAlertDialog(getResources().getString(R.string.admin_push_tittle), VariableConstants.TIP_MESSAGE, getContext());
                    } else if ("420".equals(action)) {
                        myAlertDialogs.mShowNotification(sessionManager.getNotificationMessage(), getActivity());
                        // Clearing the stored message keeps onResume from showing the same
                        // notification a second time.
                        sessionManager.setNotificationMessage("");
                    }else if ("111".equals(action)) {
                        String title = getResources().getString(R.string.no_network);
                        String msg = bucket.getString("payload");
                        myAlertDialogs.adNotificationAlert(getActivity(), title, msg, true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

    }

    /**
     * Returns a freshly inflated layout each time, after detaching any earlier view from its
     * previous parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {

            ViewGroup parent = (ViewGroup) view.getParent();

            if (parent != null)

                parent.removeView(view);

        }

        try {

            // Inflated with a null root; the fragment manager attaches the returned view itself.
            // On InflateException the error is only logged and view keeps its previous value.
            view = inflater.inflate(R.layout.home_fragment, null);

        } catch (InflateException e) {

            Utility.printLog("onCreateView  InflateException "+e);

        }

        // initLayout must run before initMap so the views and listeners exist by the time the map
        // callback or a status response updates them.
        initLayout(view);
        initMap();



        return view;
    }

    /**
     * Looks up the views and wires four listeners: manual trip start, recentre, and the two duty
     * toggles.
     */
    private void initLayout(View view) {
        tvTripsToday = (TextView) view.findViewById(R.id.tvTripsToday);
        tvEarningsToday = (TextView) view.findViewById(R.id.tvEarningsToday);
        tvWallet = (TextView) view.findViewById(R.id.tvWallet);
        tvLastTripPrice = (TextView) view.findViewById(R.id.tvLastTripPrice);
        tvLastTripTime = (TextView) view.findViewById(R.id.tvLastTripTime);
        tvLastTripCarType = (TextView) view.findViewById(R.id.tvLastTripCarType);
        tvLastTripCarType = (TextView) view.findViewById(R.id.tvLastTripCarType);
        tv_manually_start_trip = (TextView) view.findViewById(R.id.tv_manually_start_trip);

        // Starts a three-step chain: ConformDialog, then SelectNumPassDialog, then
        // manualBookingDriver with the chosen count.
        tv_manually_start_trip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConformDialog();
            }
        });


        on_lay = (LinearLayout) view.findViewById(R.id.on_lay);
        off_lay = (LinearLayout) view.findViewById(R.id.off_lay);

        iv_location_update = (ImageView)view.findViewById(R.id.iv_location_update);

        iv_location_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Before the map is ready the tap does nothing; afterwards it jumps to the stored
                // driver position at zoom 16 without animation.
                if(googleMapHomeFrag!= null) {

                    LatLng latLng = new LatLng(sessionManager.getDriverCurrentLat(),sessionManager.getDriverCurrentLng());
                    googleMapHomeFrag.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                    googleMapHomeFrag.getUiSettings().setZoomControlsEnabled(false);
                }
            }
        });



        // Only the server response changes which layout is visible: updateMasterStatusHandler
        // swaps them after success, so a failed call leaves the toggle as it was.
        on_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMasterStatus(AppConstants.getOffTheJob.value);
            }
        });

        off_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMasterStatus(AppConstants.getOnTheJob.value);
            }
        });
    }


    /**
     * Opens the yes/no confirmation for a manual trip. Content is set again on every call, so
     * listeners are attached to the fresh views each time.
     */
    public void ConformDialog(){

        ConformBookingDialog.setContentView(R.layout.conform_booking_dialog);
        ConformBookingDialog.setCanceledOnTouchOutside(false);
        // A ColorDrawable created without a colour has colour 0, which is fully transparent, so
        // only the dialog layout's own background shows.
        ConformBookingDialog.getWindow().setBackgroundDrawable(new ColorDrawable());

        ConformBookingDialog.show();
        TextView tv_yes = (TextView) ConformBookingDialog.findViewById(R.id.tv_yes);
        TextView tv_no = (TextView) ConformBookingDialog.findViewById(R.id.tv_no);

        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the passenger picker before dismissing this dialog, so one of the two
                // dialogs is always visible during the handover.
                SelectNumPassDialog();
                ConformBookingDialog.dismiss();
            }
        });

        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                ConformBookingDialog.dismiss();
            }
        });

    }

    /**
     * Shows a spinner offering 1 to 5 passengers. Confirm sends the chosen count to
     * manualBookingDriver, and cancel only closes the dialog.
     */
    public void SelectNumPassDialog(){

        SelectNumPassDialog.setContentView(R.layout.select_num_passengerdialog);
        SelectNumPassDialog.setCanceledOnTouchOutside(false);
        SelectNumPassDialog.getWindow().setBackgroundDrawable(new ColorDrawable());

        SelectNumPassDialog.show();

        final Spinner spin_select_seat = (Spinner) SelectNumPassDialog.findViewById(R.id.spin_select_seat);
        // A one-element array lets the anonymous listeners write a value that the confirm handler
        // reads. It holds 0 until a selection callback runs.
        final int[] no_seat = new int[1];

        List<String> categories = new ArrayList<>();
        categories.add("1 Passenger");
        categories.add("2 Passenger");
        categories.add("3 Passenger");
        categories.add("4 Passenger");
        categories.add("5 Passenger");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout, categories);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        spin_select_seat.setAdapter(dataAdapter);
        spin_select_seat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spin_select_seat.setSelection(position);


                // Turns the zero-based position into a count: position 2 ("3 Passenger") gives 3.
                no_seat[0] = position+1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to one passenger when the spinner reports no selection.
                no_seat[0] =1;
            }
        });

        TextView tv_confirm = (TextView) SelectNumPassDialog.findViewById(R.id.tv_confirm);
        TextView tv_cancel = (TextView) SelectNumPassDialog.findViewById(R.id.tv_cancel);


        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                manualBookingDriver(no_seat[0]);

                SelectNumPassDialog.dismiss();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SelectNumPassDialog.dismiss();
            }
        });
    }



    /**
     * Posts the session token, device id, stored driver coordinates and rider count. On success it
     * resets the trip distance state and re-fetches the appointment status, so
     * appointmentStatusHandler can open the trip screen if the server now reports an active trip.
     */
    private void manualBookingDriver(int no_seat) {

        mDialog.setMessage(getResources().getString(R.string.dialog_please_wait));
        mDialog.setCancelable(false);
        mDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ent_sess_token", sessionManager.getSessionToken());
            jsonObject.put("ent_dev_id", sessionManager.getDeviceId());
            jsonObject.put("ent_lat", sessionManager.getDriverCurrentLat());
            jsonObject.put("ent_lng", sessionManager.getDriverCurrentLng());
            jsonObject.put("riders", no_seat);
            // log a copy without the session token
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("ent_sess_token");
            Utility.printLog("manualBookingDriver Request = " + logObject);

            OkHttp3Connection.doOkHttp3Connection("https://api.rideservice.example/services.php/manualBookingDriver", OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {

                @Override
                public void onSuccess(String result) {

                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog.cancel();
                    }
                    Utility.printLog("manualBookingDriver Response = " + result);
                    // Distance counters start from zero for the new trip: the string total becomes
                    // "0.0" and the double store is emptied.
                    sessionManager.setDistance("0.0");
                    sessionManager.setDistanceInDouble("");
                    // a manual trip starts begun: count its distance from here
                    sessionManager.setStartCalDistance(true);
                    getMasterAppointmentStatus();
                }

                @Override
                public void onError(String error) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog.cancel();
                    }
                    Utility.printLog("manualBookingDriver Error" + error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     *Init Map
     */
    private void initMap() {
        // Looks for the map fragment among the child fragments. If none is found, a new
        // SupportMapFragment is created and committed into the container through
        // getFragmentManager.
        SupportMapFragment mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.googleMapHomeFrag);
        if (mSupportMapFragment == null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            mSupportMapFragment = SupportMapFragment.newInstance();
            fragmentTransaction.replace(R.id.googleMapHomeFrag, mSupportMapFragment).commit();
        }
        // The callback runs once the map is ready, and all map setup waits for it.
        mSupportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null) {
                    googleMapHomeFrag = googleMap;
                    googleMapHomeFrag.getUiSettings().setAllGesturesEnabled(true);
                    googleMapHomeFrag.getUiSettings().setScrollGesturesEnabled(true);
                    googleMapHomeFrag.getUiSettings().setCompassEnabled(false);
                    googleMapHomeFrag.getUiSettings().setMapToolbarEnabled(false);
                    // The camera listener and the marker setup are installed only if fine or
                    // coarse location is already granted; otherwise the map keeps its gesture
                    // settings and nothing more.
                    if (ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // The built-in location dot stays off because the car marker shows the
                        // driver instead.
                        googleMapHomeFrag.setMyLocationEnabled(false);
                        googleMapHomeFrag.getUiSettings().setMyLocationButtonEnabled(true);

                        googleMapHomeFrag.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                            @Override
                            public void onCameraIdle() {
                                double currentLatitude = googleMapHomeFrag.getCameraPosition().target.latitude;
                                double currentLongitude = googleMapHomeFrag.getCameraPosition().target.longitude;
                                // Distance in meters between the stored driver position and the
                                // point the camera settled on.
                                double distnceToLocation = ForegroundService.distance(sessionManager.getDriverCurrentLat(),sessionManager.getDriverCurrentLng(),currentLatitude,currentLongitude,"meters");

                                // Snaps back only for small drifts. A settle 30 m from the driver
                                // animates back to the driver at zoom 16, while a settle 200 m
                                // away stays where the driver panned.
                                if(distnceToLocation <50) {

                                    LatLng latLng = new LatLng(sessionManager.getDriverCurrentLat(),sessionManager.getDriverCurrentLng());
                                    googleMapHomeFrag.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                                    googleMapHomeFrag.getUiSettings().setZoomControlsEnabled(false);
                                }
                            }
                        });



                        // Runs only from inside the granted branch above, so the marker is created
                        // once the map exists.
                        checkAndRequestRunTimePermissions();
                    }
                }
            }
        });
    }

    /*
     * CheckAndRequestRuntimePermission()
     */
    private void checkAndRequestRunTimePermissions() {
        // On Android M and later, both permissions are requested only when neither is granted.
        // Holding either one is enough to skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (((getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) &&
                    ((getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) != PackageManager.PERMISSION_GRANTED)) {

                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_PERMISSION_MULTIPLE);

            }
        }

        // Runs at once, without waiting for the request's result, which arrives later in
        // onRequestPermissionsResult.
        onRunTimePermissionGranted();
    }

    /*
     * onRunTimePermissionGranted()
     */
    private void onRunTimePermissionGranted() {
        // Clearing the flag here lets onRunTimePermissionDenied take its granted path when a later
        // result shows no denial.
        isDeninedRTPs = false;
        // Creates the location helper again only if it is missing, so the instance from onCreate
        // is normally reused.
        if(locationUtilObj == null)
        {
            locationUtilObj = new LocationUtil(getActivity(), this);
        }

        try {
            // Each call adds another marker at the stored position and replaces the marker
            // reference with the new one.
            LatLng latLng = new LatLng(sessionManager.getDriverCurrentLat(),sessionManager.getDriverCurrentLng());
            marker = new PicassoMarker(googleMapHomeFrag.addMarker(new MarkerOptions().position(latLng)));
            Utility.printLog("Picasso : "+sessionManager.getTypeImage());

            // With an empty stored image URL, Picasso is skipped and the map's default marker icon
            // stays.
            if(!"".equals(sessionManager.getTypeImage()))
            {
                String url=sessionManager.getTypeImage();
                // Picasso loads the car-type image, resized to 40 by 80 pixels, straight into the
                // PicassoMarker as its target.
                Picasso.with(getActivity()).load(url).resize(40,80).into(marker);
            }

            setCarMarker(latLng);


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /*
     * addDriverMarker()
     */
    private void addDriverMarker() {
        // Sets only the map type and the button and zoom toggles. The marker itself is created in
        // onRunTimePermissionGranted and moved by setCarMarker.
        if(googleMapHomeFrag != null) {
            googleMapHomeFrag.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMapHomeFrag.getUiSettings().setMyLocationButtonEnabled(true);
            googleMapHomeFrag.getUiSettings().setZoomControlsEnabled(false);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this fragment's own request code is handled here; other codes go to the superclass.
        if (requestCode == REQUEST_CODE_PERMISSION_MULTIPLE) {
            // An empty result array, which happens when the request is interrupted, skips all
            // handling.
            if (grantResults.length > 0) {
                // Stops at the first denied permission and records whether a rationale should be
                // shown for it. Later entries are not examined.
                for (int i = 0; i < permissions.length; i++) {

                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        isDeninedRTPs = true;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            showRationaleRTPs = shouldShowRequestPermissionRationale(permissions[i]);
                        break;
                    }

                }
                // Called after every non-empty result. When nothing was denied, isDeninedRTPs
                // keeps the false value set earlier, so the granted path runs again.
                onRunTimePermissionDenied();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


    /*
     * onRunTimePermissionDenied()
     */
    private void onRunTimePermissionDenied() {
        // If a denial comes without a rationale, as after the user picks "don't ask again", a
        // settings-style dialog is shown. If a rationale is due, both permissions are requested
        // again.
        if (isDeninedRTPs) {
            if (!showRationaleRTPs) {
                Utility.aDialogOnPermissionDenied(getActivity());
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_PERMISSION_MULTIPLE);
            }
        } else {

            onRunTimePermissionGranted();
        }


    }

    /*
     * updateMasterStatus
     */
    private void updateMasterStatus(final String masterStatus) {
        mDialog.setMessage(getResources().getString(R.string.dialog_please_wait));
        mDialog.setCancelable(false);
        mDialog.show();
        String currentDatetimeDateObj = Utility.getCurrentGmtTime();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ent_sess_token", sessionManager.getSessionToken());
            jsonObject.put("ent_dev_id",sessionManager.getDeviceId());
            jsonObject.put("ent_status", masterStatus);
            jsonObject.put("ent_date_time", currentDatetimeDateObj);

            // log a copy without the session token
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("ent_sess_token");
            Utility.printLog("HomeFragment Request = " + logObject);
            OkHttp3Connection.doOkHttp3Connection("https://api.rideservice.example/services.php/updateMasterStatus", OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {

                @Override
                public void onSuccess(String result) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog.cancel();
                    }
                    Utility.printLog("HomeFragment Response = " + result);

                    // The handler reads masterStatus, not the server reply, to decide the
                    // direction of the switch.
                    updateMasterStatusHandler(result, masterStatus);

                }

                @Override
                public void onError(String error) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog.cancel();
                    }
                    Utility.printLog("HomeFragment Error" + error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * updateMasterStatusHandler
     */
    private void updateMasterStatusHandler(String rcvdJsonResponse, String masterStatus) {
        // Dismisses the dialog again, so the handler leaves it closed even when called on its own.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog.cancel();
        }

        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)) {
            try {
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
                int errNum = jsnResponse.getInt("errNum");
                int errFlag = jsnResponse.getInt("errFlag");
                String errMsg = jsnResponse.getString("errMsg");

                Utility.printLog("HomeFrag updateMasterStatusHandler errorNum : " + errNum + " errorFlag:" + errFlag + "  errorMsg: " + errMsg);
                if (errFlag == 0) {
                    if (errNum == 69) {
                        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                        // Going off duty hides on_lay, stops the location service with the same
                        // intent that started it, and stops the foreground service.
                        if (AppConstants.getOffTheJob.value.equals(masterStatus)) {
                            sessionManager.setIsDriverOnJob(false);
                            on_lay.setVisibility(View.GONE);
                            off_lay.setVisibility(View.VISIBLE);
                            getActivity().stopService(ApplicationController.getLocationServiceIntent());
                            stopPubNubService();
                            if(googleMapHomeFrag != null) {
                                googleMapHomeFrag.getUiSettings().setMyLocationButtonEnabled(true);
                            }
                        } else  {
                            // Going on duty mirrors the off branch: the on layout is shown and
                            // both services are started.
                            sessionManager.setIsDriverOnJob(true);
                            on_lay.setVisibility(View.VISIBLE);
                            off_lay.setVisibility(View.GONE);
                            getActivity().startService(ApplicationController.getLocationServiceIntent());
                            startPubNubService();
                            if(googleMapHomeFrag != null) {
                                googleMapHomeFrag.getUiSettings().setMyLocationButtonEnabled(true);
                            }
                        }
                    }


                } else if (errFlag == 1) {
                    Utility.apiErrorResponseHandler(getActivity(), errNum, errMsg);
                } else {
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Utility.printLog("HomeFrag updateMasterStatusHandler exception : " + e);
            }
        } else {
            Utility.printLog("HomeFrag updateMasterStatusHandler rcvdJsonResponse == null or empty");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utility.isMyServiceRunning(ShortCutService.class,getActivity())){

            // The overlay service is closed by clicking its static close button, and only when
            // that service is running.
            ShortCutService.closeButton.performClick();
        }
        if(PopupActivity.mediaPlayer != null && PopupActivity.mediaPlayer.isPlaying() ){
            PopupActivity.mediaPlayer.stop();
        }

        Utility.printLog("passenger canceled bookinggg");

        // The flag is cleared before the alert is shown, so a passenger cancellation is announced
        // only once.
        if (VariableConstants.PassengerCanceled) {
            VariableConstants.PassengerCanceled = false;
            mediaPlayer.start();
            myAlertDialogs.adMoveToMainActivity(getActivity(), getResources().getString(R.string.admin_push_tittle), VariableConstants.PassengerCanceledMSG, 1);

        }
        // "9" matches the receiver's tip code. Clearing TIPA after showing keeps the tip from
        // appearing again on the next resume.
        if(VariableConstants.TIPA.equals("9"))
        {

            Utility.showAlertDialog(getResources().getString(R.string.admin_push_tittle), VariableConstants.TIP_MESSAGE, getContext());
            VariableConstants.TIPA ="";
        }
        // Shows a notification stored while the fragment was not listening, then clears it so it
        // is shown only once.
        if(!sessionManager.getNotificationMessage().isEmpty())
        {

            myAlertDialogs.mShowNotification(sessionManager.getNotificationMessage(), getActivity());

            sessionManager.setNotificationMessage("");

        }



        // Set true here and false in onPause, so it tracks whether the home screen is in the
        // foreground.
        sessionManager.setIsHomeFragmentisOpened(true);
        if (locationUtilObj != null) {
            locationUtilObj.checkLocationSettings();
            locationUtilObj.restart_location_update();
        }


           // onCreate always creates the receiver, so this registration pairs with the
           // unconditional unregister in onPause.
           if (receiver != null)
               getActivity().registerReceiver(receiver, filter);




        // The status is fetched on every resume when the network is up, which keeps the duty
        // layouts and the trip routing current.
        if(Utility.isNetworkAvailable(getActivity())) {
            getMasterAppointmentStatus();
        }else{
            myAlertDialogs.adNotificationAlert(getActivity(), getActivity().getString(R.string.no_network), getActivity().getString(R.string.internet_is_turned_off), false);
        }

    }

    /**
     * Create Car Marker on Current Location
     */
    public void setCarMarker(LatLng mLatLng)
    {
        if(googleMapHomeFrag!= null) {
            googleMapHomeFrag.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
            googleMapHomeFrag.getUiSettings().setZoomControlsEnabled(false);
        }
        if(marker != null) {
            marker.getmMarker().setPosition(mLatLng);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering must match onResume's registration; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        sessionManager.setIsHomeFragmentisOpened(false);
        getActivity().unregisterReceiver(receiver);
        // A showing popup is dismissed on pause; appointmentStatusHandler shows it again on the
        // next resume if the version is still too old.
        if(mandatoryFieldPopup!=null){
            if(mandatoryFieldPopup.isShowing()){
                mandatoryFieldPopup.dismiss();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Posts the session token, device id, user type, current GMT time and an empty appointment
     * date. Callers are onResume, the receiver's refresh codes and a successful manual booking.
     */
    private void getMasterAppointmentStatus() {
        mDialog.setMessage(getResources().getString(R.string.dialog_please_wait));
        mDialog.setCancelable(false);
        mDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ent_sess_token", sessionManager.getSessionToken());
            jsonObject.put("ent_dev_id",sessionManager.getDeviceId());
            jsonObject.put("ent_user_type", AppConstants.getUserType.value);
            jsonObject.put("ent_date_time", Utility.getCurrentGmtTime());
            jsonObject.put("ent_appnt_dt", "");
            // log a copy without the session token
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("ent_sess_token");
            Utility.printLog("HomeFragment Request = "+logObject);


            OkHttp3Connection.doOkHttp3Connection("https://api.rideservice.example/services.php/getApptStatus", OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {

                @Override
                public void onSuccess(String result) {
                    // Skips dismissing when the dialog is already gone or the fragment is no
                    // longer attached.
                    if (mDialog.isShowing()&&mDialog != null&&isAdded() ) {
                        mDialog.dismiss();
                        mDialog.cancel();
                    }
                    Utility.printLog("HomeFragment Response rad= " + result);
                    appointmentStatusHandler(result);
                }

                @Override
                public void onError(String error) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog.cancel();
                    }
                    Utility.printLog("HomeFragment Error" + error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /*
     * AppointmentStatusHandler
     */
    private void appointmentStatusHandler(String result) {
        try {
            // A null or unparsable result makes the pojo null or throws; either way the outer
            // catch absorbs it and the screen is not updated.
            AppointmentStatusPojo appointmentStatusPojo = gson.fromJson(result, AppointmentStatusPojo.class);
            if(appointmentStatusPojo.getErrFlag() == 0) {


                // A negative comparison means the installed version is older than the server's
                // required driver version, so the non-cancelable update popup is shown unless it
                // is already up.
                if(Utility.compareVersions(Utility.currentVersion(getActivity()), appointmentStatusPojo.getVersions().getAndDriver()) < 0)
                {

                    if(mandatoryFieldPopup != null) {
                        if(!mandatoryFieldPopup.isShowing()) {
                            mandatoryFieldPopup.show();
                        }
                    }
                }

                Bundle bundle = new Bundle();
                AppointmentDetailData appointmentDetailDatas = appointmentStatusPojo.getData();

                if(appointmentStatusPojo.getRadius() != null) {
                    // Server settings are cached in SessionManager. A number that fails to parse
                    // throws and skips every later step, including the last-trip fields.
                    sessionManager.setMinRadiusForPubnubPublish(Long.parseLong(appointmentStatusPojo.getRadius()));
                    Utility.printLog("the min distance :" + sessionManager.getMinRadiusForPubnubPublish());
                }
                if(appointmentStatusPojo.getSpeedLimit() != null) {
                    sessionManager.setspeedLimit(Float.parseFloat(appointmentStatusPojo.getSpeedLimit()));
                    Utility.printLog("the speed limit is" + sessionManager.getspeedLimit());
                }
                if(appointmentStatusPojo.getPubnubInterval() != null){
                    // The interval arrives in seconds and is stored in milliseconds: "5" becomes
                    // 5000.0.
                    sessionManager.setPubnubScheduleInterval(Float.parseFloat(appointmentStatusPojo.getPubnubInterval())*1000);
                    Utility.printLog("the min distance :" + sessionManager.getPubnubScheduleInterval());
                }
                // All three in-trip statuses go the same way: trip, channel, drop point, currency
                // and distance settings are stored, then the trip screen opens.
                if(AppConstants.getAptStatus_OnTheWay.value.equals(appointmentDetailDatas.getStatus()) || AppConstants.getAptStatus_Arrived.value.equals(appointmentDetailDatas.getStatus()) || AppConstants.getAptStatus_Begin.value.equals(appointmentDetailDatas.getStatus()) ) {
                    VariableConstants.DRIVER_STATUS = (appointmentDetailDatas.getStatus());

                    sessionManager.setjobId(appointmentDetailDatas.getBid());
                    sessionManager.setIsOrderStarted(true);
                    sessionManager.setPassengerChannel(appointmentDetailDatas.getChn());
                    sessionManager.setDropLongPub(appointmentDetailDatas.getDropLong());
                    sessionManager.setDropLatPub(appointmentDetailDatas.getDropLat());
                    sessionManager.setBid1(appointmentDetailDatas.getBid());
                    sessionManager.setBid(appointmentDetailDatas.getBid());
                    sessionManager.setChn(appointmentDetailDatas.getChn());
                    sessionManager.setDt(appointmentDetailDatas.getDt());
                    sessionManager.setCurrencySymbol(appointmentDetailDatas.getCurrencySymbol());
                    sessionManager.setCurrencyType(appointmentDetailDatas.getCurrencyType());
                    sessionManager.setDistanceType(appointmentDetailDatas.getDistanceParameter());
                    sessionManager.setDistanceDivider(appointmentDetailDatas.getDistanceMatrix());
                    Intent intent = new Intent(getActivity(), ArrivedActivity.class);
                    bundle.putSerializable("APPOINTMENT", appointmentDetailDatas);
                    Utility.printLog("III Main appointmentDetailList "+appointmentDetailDatas);

                    intent.putExtras(bundle);
                    startActivity(intent);
                    // Finishing the host activity removes the home screen from the back stack
                    // while the trip screen runs.
                    getActivity().finish();

                } else
                if(AppConstants.getAptStatus_AmountCollect.value.equals(appointmentDetailDatas.getStatus())) {

                    sessionManager.setAppointmentStatus(11);
                    sessionManager.setSID(appointmentDetailDatas.getSid());
                    Utility.printLog("PKKKKKKK" + " " + " appointmentDetailDatas.getSid() " + appointmentDetailDatas.getSid());
                    sessionManager.setBid(appointmentDetailDatas.getBid());
                    sessionManager.setBookingDetails(appointmentDetailDatas);
                    sessionManager.setCurrencySymbol(appointmentDetailDatas.getCurrencySymbol());
                    sessionManager.setCurrencyType(appointmentDetailDatas.getCurrencyType());
                    sessionManager.setDistanceType(appointmentDetailDatas.getDistanceParameter());
                    sessionManager.setDistanceDivider(appointmentDetailDatas.getDistanceMatrix());
                    sessionManager.setInvoice(appointmentDetailDatas.getInvoice().get(0));
                    Intent intent = new Intent(getActivity(), InvoiceActivity1.class);
                    startActivity(intent);
                }else
                {

                    // With no active trip, the speed-timer state in SessionManager and the static
                    // ArrivedActivity fields are reset before the duty status is applied.
                    sessionManager.setSpeedTimer(false);
                    sessionManager.setSpeedTime("0");
                    ArrivedActivity.timerspeedcheck = 0;
                    ArrivedActivity.runSpeedTimer = false;

                    sessionManager.setIsOrderStarted(false); sessionManager.setPassengerChannel("");
                    sessionManager.setAppointmentStatus(4);
                    if(AppConstants.getOnTheJob.value.equals(appointmentStatusPojo.getMasStatus())) {
                        Utility.printLog("PKKKKKKk"+" "+" appointmentStatusPojo.getMasStatus() "+appointmentStatusPojo.getMasStatus());
                        sessionManager.setIsDriverOnJob(true);
                        on_lay.setVisibility(View.VISIBLE);
                        off_lay.setVisibility(View.GONE);
                        // Both services start only when LocationService is not running, so
                        // repeated resumes while on duty do not start them again.
                        if(!Utility.isMyServiceRunning(LocationService.class, getActivity())) {

                            getActivity().startService(ApplicationController.getLocationServiceIntent());
                            startPubNubService();
                        }
                    } else if(AppConstants.getOffTheJob.value.equals(appointmentStatusPojo.getMasStatus())) {
                        // A master status that matches neither on-duty nor off-duty leaves the
                        // layouts and services unchanged.
                        sessionManager.setIsDriverOnJob(false);

                        on_lay.setVisibility(View.GONE);
                        off_lay.setVisibility(View.VISIBLE);
                        getActivity().stopService(ApplicationController.getLocationServiceIntent());
                        stopPubNubService();

                    }

                }


            }  else if (appointmentStatusPojo.getErrFlag() == 1) {
                // errFlag 1 clears the order-started flag and hands the error number and message
                // to Utility's shared error handler.
                sessionManager.setIsOrderStarted(false);
                Utility.apiErrorResponseHandler(getActivity(),appointmentStatusPojo.getErrNum(), appointmentStatusPojo.getErrMsg());
            } else if( appointmentStatusPojo.getErrFlag() == 1 && appointmentStatusPojo.getErrNum() == 7) {

                myAlertDialogs.adNotificationAlert(getActivity(), getActivity().getString(R.string.no_network), appointmentStatusPojo.getErrMsg(), true);
            }else {

                // Any errFlag other than 0 or 1 shows the server message as a toast.
                Toast.makeText(getActivity(), appointmentStatusPojo.getErrMsg(), Toast.LENGTH_SHORT).show();

            }

            // Runs for every errFlag. An empty value shows "NA". A null value is not equal to "",
            // so it reaches parse and throws, and the outer catch absorbs that.
            if(!"".equals(appointmentStatusPojo.getLastTripTime()))
            {
                Date date =  sdfStandard.parse(appointmentStatusPojo.getLastTripTime());
                String mdate = simpleDateFormat.format(date);
                tvLastTripTime.setText(mdate);
            }else
            {
                tvLastTripTime.setText("NA");
            }

            // An empty car type leaves the previous text in place.
            if(!"".equals( appointmentStatusPojo.getCarType()))
            {
                tvLastTripCarType.setText( appointmentStatusPojo.getCarType());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateLocation(Location location) {
           latLng[0] = location.getLatitude();
        latLng[1] = location.getLongitude();

        if (latLng[0] == -1.0 || latLng[0] == 0.0 || latLng[1] == -1.0 || latLng[1] == 0.0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.location_restart_alert_message), Toast.LENGTH_LONG).show();
        } else {
            // Stored as strings through concatenation; the getters used below return numbers that
            // LatLng accepts.
            sessionManager.setDriverCurrentLat("" + latLng[0]);
            sessionManager.setDriverCurrentLng("" + latLng[1]);

                addDriverMarker();
                // Reads the position back from SessionManager, so the camera uses the same values
                // the recentre button and camera listener use.
                LatLng driverLatLng = new LatLng(sessionManager.getDriverCurrentLat(), sessionManager.getDriverCurrentLng());

                setCarMarker(driverLatLng);
        }
    }

    @Override
    public void location_Error(String error) {

    }


    /**
     * Function to create a mandatory version update Popup
     */
    public Dialog mandatoryUpdate(final Context context) {
        Dialog mandatoryFieldPopup = Utility.showPopupWithOneButton(context);
        TextView text = (TextView) mandatoryFieldPopup.findViewById(R.id.popup_message);
        TextView textView = (TextView) mandatoryFieldPopup.findViewById(R.id.popup_title);
        TextView yes_button = (TextView) mandatoryFieldPopup.findViewById(R.id.yes_button);

        // Blocks dismissal with the back button, and the button opens the store without closing
        // the popup, so it stays up until onPause dismisses it.
        mandatoryFieldPopup.setCancelable(false);

        text.setText(context.getString(R.string.new_version_update));
        yes_button.setText(context.getString(R.string.ok).toUpperCase());
        yes_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utility.isNetworkAvailable(context)) {
                    Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {

                        startActivity(goToMarket);

                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id="
                                        + getActivity().getPackageName())));
                    }

                }else{
                    ShowAlert(context.getString(R.string.internet_is_turned_off), context);
                }

            }
        });

        return mandatoryFieldPopup;
    }

    /**
     * Static helper that shows a non-cancelable alert whose only button closes it.
     */
    public static void ShowAlert(String msg, final Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getResources().getString(R.string.alert));
        alertDialogBuilder.setMessage(msg).setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Start Pubnub service
     */
    public void startPubNubService()
    {
        if (!Utility.isMyServiceRunning(ForegroundService.class,getActivity())) {
            Intent startIntent = new Intent(getActivity(), ForegroundService.class);
            startIntent.setAction("com.labaih.foregroundservice.action.startforeground");
            getActivity().startService(startIntent);
        }
    }

    /**
     * Stop Pubnub service
     */
    public void stopPubNubService()
    {
        if (Utility.isMyServiceRunning(ForegroundService.class,getActivity()))
        {
            Intent stopIntent = new Intent(getActivity(), ForegroundService.class);
            stopIntent.setAction("com.labaih.foregroundservice.action.stopforeground");
            getActivity().startService(stopIntent);
        }
    }

}
