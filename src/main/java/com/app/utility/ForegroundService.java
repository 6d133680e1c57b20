/*
 * Runs as a foreground service with an ongoing low-importance notification while the driver is on
 * duty. Each fix from LocationUtil is stored in SessionManager as the current position and
 * measured against the previous fix. The point is then appended to the route matching the booking
 * status: 6 pickup, 7 arrived, 8 trip. The static jsonArray and distancespd are shared with
 * screens that reset them. A main-looper Handler passes the stored position to
 * LocationPublishHelper every publishInterval milliseconds, until a stop intent or onDestroy.
 */
package com.app.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.app.citycabs.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that follows the driver while on duty: keeps the position in the session,
 * records the route and distance of the current booking, and publishes the position periodically.
 */
public class ForegroundService extends Service implements LocationUtil.GetLocationListener {

    /**
     * The starter must set one of these actions; an intent with any other action leaves the
     * service as it is.
     */
    private static final String ACTION_START = "com.labaih.foregroundservice.action.startforeground";
    private static final String ACTION_STOP = "com.labaih.foregroundservice.action.stopforeground";
    private static final String CHANNEL_ID = "trip_tracking";
    /**
     * A fixed id, so repeated start intents replace the same notification instead of stacking new
     * ones.
     */
    private static final int NOTIFICATION_ID = 1001;

    /** Route points of the running trip (status 8); ArrivedActivity resets it when the trip begins. */
    public static JSONArray jsonArray = new JSONArray();
    /** Metres moved since ArrivedActivity last reset it. */
    public static double distancespd = 0;

    private SessionManager session;
    private LocationUtil locationUtil;
    private LocationPublishHelper publishHelper;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The previous fix, used for step distance; it is null until the first fix, which therefore
     * counts as 0 metres.
     */
    private Location previous;

    /**
     * Reschedules itself after each publish, so a single post at start yields a repeating loop. It
     * re-reads the interval every round, so a new server value applies from the next cycle.
     */
    private final Runnable publishTask = new Runnable() {
        @Override
        public void run() {
            publishHelper.publishLocation(session.getDriverCurrentLat(), session.getDriverCurrentLng());
            handler.postDelayed(this, publishInterval());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the service it is not recreated, and tracking
        // resumes only when a start intent is sent again.
        if (ACTION_START.equals(intent.getAction())) {
            startTracking();
        } else if (ACTION_STOP.equals(intent.getAction())) {
            // onDestroy calls stopTracking again afterwards; that second call is harmless because
            // locationUtil is then null and removing an unposted callback does nothing.
            stopTracking();
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTracking();
        super.onDestroy();
    }

    private void startTracking() {
        // Notification channels exist from Android O on; creating one that already exists leaves
        // it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.svc_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // startForeground runs on every start intent, before the already-tracking check, so the
        // notification is refreshed while no second LocationUtil or publish loop is created.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.svc_notification_title))
                .setContentText(getString(R.string.svc_notification_text))
                .setOngoing(true)
                .build());
        if (locationUtil != null) {
            return; // already tracking
        }
        // The session must exist before LocationUtil, whose constructor starts the updates that
        // write to it, and before publishInterval reads the interval from it.
        session = new SessionManager(this);
        publishHelper = new LocationPublishHelper(this);
        locationUtil = new LocationUtil(this, this);
        handler.postDelayed(publishTask, publishInterval());
    }

    private void stopTracking() {
        handler.removeCallbacks(publishTask);
        if (locationUtil != null) {
            locationUtil.destroy_Location_Update();
            locationUtil = null;
        }
    }

    /**
     * A stored interval of 0 or less falls back to 5000 ms; a fractional value such as 2500.7 is
     * truncated to 2500.
     */
    private long publishInterval() {
        long interval = (long) session.getPubnubScheduleInterval();
        return interval <= 0 ? 5000 : interval;
    }

    @Override
    public void updateLocation(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        session.setDriverCurrentLat(String.valueOf(lat));
        session.setDriverCurrentLng(String.valueOf(lng));

        // Computes the step from the previous fix in metres, before previous is replaced by the
        // current one.
        double moved = previous == null ? 0 : distance(previous.getLatitude(), previous.getLongitude(), lat, lng, "meters");
        previous = location;

        // Status codes as in AppConstants: 6 on the way, 7 arrived, 8 begun. Any other status
        // records no route point, but the step still adds to the distances below.
        int status = session.getAppointmentStatus();
        if (status == 6) {
            session.setPickUpRouteArray(addPoint(session.getPickUpRouteArray(), lat, lng, moved));
        } else if (status == 7) {
            session.setArrivedRouteArray(addPoint(session.getArrivedRouteArray(), lat, lng, moved));
        } else if (status == 8) {
            session.setRouteArray(addPoint(session.getRouteArray(), lat, lng, moved));
            // During the trip each point also goes to the static jsonArray, so screens can read it
            // without parsing the session text.
            jsonArray.put(point(lat, lng, moved));
        }

        // distancespd grows on every fix, whatever the booking status.
        distancespd += moved;
        // While counting is on, the metre total is kept as text and the shown distance is derived
        // from it. For example, a stored 1500 plus a 250 m step gives 1750 m, which shows as 1.75
        // with divider 1000.
        if (session.getStartCalDistance()) {
            String stored = session.getDistanceInDouble();
            double metres = (stored.isEmpty() ? 0 : Double.parseDouble(stored)) + moved;
            session.setDistanceInDouble(String.valueOf(metres));
            session.setDistance(String.valueOf(metres / session.getDistanceDivider()));
        }
    }

    @Override
    public void location_Error(String error) {
        Utility.printLog("ForegroundService location error " + error);
    }

    /**
     * Each route point holds lat, long, dist (the step from the previous fix in metres), the
     * current bid and an epoch-millisecond timestamp.
     */
    private JSONObject point(double lat, double lng, double dist) {
        JSONObject point = new JSONObject();
        try {
            point.put("lat", lat);
            point.put("long", lng);
            point.put("dist", dist);
            point.put("bid", session.getBid());
            point.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return point;
    }

    /** Appends a point to a route stored as JSON-array text ("" = empty route). */
    private String addPoint(String route, double lat, double lng, double dist) {
        JSONArray array;
        try {
            // Missing or unparseable stored text starts a fresh route holding just this point,
            // rather than failing the fix.
            array = route == null || route.isEmpty() ? new JSONArray() : new JSONArray(route);
        } catch (JSONException e) {
            array = new JSONArray();
        }
        array.put(point(lat, lng, dist));
        return array.toString();
    }

    /** Haversine distance: metres for unit "meters", kilometres otherwise. */
    public static double distance(double lat1, double lng1, double lat2, double lng2, String unit) {
        // Haversine formula with mean Earth radius 6371 km; one degree of latitude at equal
        // longitude gives about 111.19 km, or 111195 with unit "meters".
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double km = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return "meters".equals(unit) ? km * 1000 : km;
    }
}
