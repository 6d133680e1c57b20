/*
 * Wraps LocationManager. The constructor checks permission and enabled providers, then registers
 * one shared listener on GPS and network with a two-second minimum interval. Each fix from either
 * provider reaches GetLocationListener.updateLocation on the main thread. Failures to start are
 * reported through location_Error with a localized message, not thrown. destroy_Location_Update
 * unregisters from both providers at once, and restart_location_update repeats the start checks.
 */
package com.app.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.app.citycabs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers GPS and network location updates to a listener; updates start in the constructor.
 */
public class LocationUtil {

    /**
     * Implemented by the owner; both providers feed updateLocation, so GPS and network fixes may
     * interleave and differ in accuracy.
     */
    public interface GetLocationListener {
        void updateLocation(Location location);

        void location_Error(String error);
    }

    /**
     * Minimum time between updates per provider; the distance threshold passed is 0, so movement
     * does not hold back updates.
     */
    private static final long MIN_TIME_MS = 2000;

    private final Context context;
    private final GetLocationListener listener;
    private final LocationManager locationManager;

    /**
     * A single listener object, so one removeUpdates call detaches it from every provider it was
     * registered on.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            listener.updateLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            Utility.printLog("LocationUtil provider disabled " + provider);
        }
    };

    public LocationUtil(Context context, GetLocationListener listener) {
        this.context = context;
        this.listener = listener;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        start_Location_Update();
    }

    private boolean hasPermission() {
        // Either fine or coarse permission is enough to try; with coarse only, the GPS request
        // fails below and is logged per provider.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> enabledProviders() {
        List<String> providers = new ArrayList<>();
        // GPS is checked first and disabled providers are skipped; with only network switched on,
        // the list is just [network].
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    private void start_Location_Update() {
        // Each early return leaves no listener registered, and the owner receives location_Error
        // once.
        if (!hasPermission()) {
            listener.location_Error(context.getString(R.string.svc_location_permission_missing));
            return;
        }
        List<String> providers = enabledProviders();
        if (providers.isEmpty()) {
            listener.location_Error(context.getString(R.string.svc_location_provider_off));
            return;
        }
        for (String provider : providers) {
            try {
                // The main looper makes callbacks run on the main thread, whatever thread created
                // this object.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                // Only coarse permission: the GPS provider refuses, the network one still works.
                Utility.printLog("LocationUtil " + provider + " " + e.getMessage());
            }
        }
    }

    /**
     * Only reports when no provider is on; it starts nothing, so restart_location_update is needed
     * once a provider is back.
     */
    public void checkLocationSettings() {
        if (enabledProviders().isEmpty()) {
            listener.location_Error(context.getString(R.string.svc_location_provider_off));
        }
    }

    public void restart_location_update() {
        // Removes before re-adding, so permission and provider state are checked afresh and the
        // listener is never registered twice.
        destroy_Location_Update();
        start_Location_Update();
    }

    public void destroy_Location_Update() {
        locationManager.removeUpdates(locationListener);
    }
}
