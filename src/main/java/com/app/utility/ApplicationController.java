package com.app.utility;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * The app's Application: keeps the application context for helpers called without one.
 */
public class ApplicationController extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Intent getLocationServiceIntent() {
        return new Intent(context, LocationService.class);
    }
}
