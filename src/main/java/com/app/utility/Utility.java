/*
 * Collects stateless helpers used across the app. They cover logging under one tag, UTC and local
 * time strings, network and service checks, dialogs, comparing dotted version strings, a blocking
 * GET on the shared OkHttp client, and handling of an expired session. That last case stops the
 * tracking services, clears the stored session and reopens the sign-in screen as a new task.
 * Nearly every member is static; showSettingsAlert alone needs an instance.
 */
package com.app.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.app.citycabs.R;
import com.app.citycabs.SplashActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Static helpers shared by the screens and services.
 */
public class Utility {

    private static final String TAG = "CityCabs";
    /**
     * Pattern used for the UTC timestamps produced by getCurrentGmtTime.
     */
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /** errNum the server sends for an unknown or replaced session token. */
    private static final int SESSION_EXPIRED = 7;

    /**
     * A public constructor is needed because showSettingsAlert is an instance method.
     */
    public Utility() {
    }

    public static void printLog(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * The caller's tag goes into the message text, so every line can still be filtered by the
     * single TAG.
     */
    public static void printLog(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static ProgressDialog GetProcessDialog(Context context) {
        // The dialog comes back unconfigured and unshown, so the caller sets the message and calls
        // show().
        return new ProgressDialog(context);
    }

    public static String getCurrentGmtTime() {
        // A fresh formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME, Locale.US);
        // The output is UTC wall time: at 14:05:00 local time on a device at UTC+2, the time part
        // reads 12:05:00.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static String getCurrentDateTimeStringGMT() {
        // Returns exactly the same string as getCurrentGmtTime.
        return getCurrentGmtTime();
    }

    public static String getCurrentTimeFormat() {
        // Unlike the UTC helpers, this uses the device's default time zone and a 12-hour clock,
        // for example "02:05 PM".
        return new SimpleDateFormat("hh:mm a", Locale.US).format(new Date());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, as in airplane mode; a network still connecting also
        // gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches services by fully qualified class name and returns at the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the server's message; on an expired session the stored session is wiped and the
     * sign-in screen opens on a fresh task.
     */
    public static void apiErrorResponseHandler(Context context, int errNum, String errMsg) {
        // The message is shown for every error code, before any session handling.
        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
        if (errNum == SESSION_EXPIRED) {
            // as MoreFrag's log out: stop tracking and listening
            if (isMyServiceRunning(ForegroundService.class, context)) {
                // The stop action is sent only while the service runs, because startService would
                // otherwise create the service just to receive it.
                context.startService(new Intent(context, ForegroundService.class).setAction("com.labaih.foregroundservice.action.stopforeground"));
            }
            context.stopService(ApplicationController.getLocationServiceIntent());
            new SessionManager(context).clearSharedPrefs();
            Intent intent = new Intent(context, SplashActivity.class);
            // NEW_TASK is required because the context may not be an Activity. CLEAR_TASK drops
            // the back stack, so Back cannot return to signed-in screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    public static String changeDateTimeFormate(String value, String fromPattern, String toPattern) {
        try {
            // For example "14:05" with "HH:mm" to "hh:mm a" gives "02:05 PM".
            Date date = new SimpleDateFormat(fromPattern, Locale.US).parse(value);
            return new SimpleDateFormat(toPattern, Locale.US).format(date);
        } catch (ParseException e) {
            // Text that does not match fromPattern comes back unchanged, so "abc" returns "abc".
            return value;
        }
    }

    public static void showAlertDialog(String title, String message, Context context) {
        // The OK button has no listener and only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** A dialog with a title, a message and one button (ids popup_title, popup_message, yes_button). */
    public static Dialog showPopupWithOneButton(Context context) {
        // Returned unshown; the caller fills the views and calls show().
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_with_one_button);
        return dialog;
    }

    public static void aDialogOnPermissionDenied(final Activity activity) {
        // Not cancelable, so Back or a touch outside cannot dismiss it. OK opens this app's
        // details page in the system settings, where the permission can be granted.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.util_permission_needed)
                .setMessage(R.string.util_permission_needed_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .show();
    }

    public static String currentVersion(Context context) throws PackageManager.NameNotFoundException {
        // Reads the versionName declared for this app's own package.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /** Compares dotted versions part by part, numbers as numbers ("1.10" is after "1.9"); a missing part is 0. */
    public static int compareVersions(String a, String b) {
        // The dot is escaped because split takes a regular expression.
        String[] x = a.split("\\."), y = b.split("\\.");
        // Runs to the longer length and pads the shorter side with "0", so "1.0" and "1" compare
        // equal.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            // Both parts all digits compare as numbers, so "10" against "9" is positive. Otherwise
            // they compare as case-insensitive text, for example "2b" against "2a". Callers should
            // rely only on the sign, since the text branch can return any int.
            int diff = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareToIgnoreCase(q);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    public static String getDeviceId(Context context) {
        // Returns the ANDROID_ID value read from the system's secure settings.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean validateEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With no focused view, there is no window token and nothing is hidden.
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Copies in 8 KB chunks until read returns -1 at end of stream. Neither stream is closed
        // or flushed here; the caller owns both.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    public static void freeMemory() {
        // These calls only ask the VM to finalize and collect, and the VM may ignore them.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /** Blocking GET (call off the main thread); the body, or null when the request fails. */
    public static String getStringRequest(String url) {
        Request request = new Request.Builder().url(OkHttp3Connection.serverUrl(url)).build();
        // try-with-resources closes the response on every path. A non-2xx status gives null, and
        // any exception, including I/O errors, is logged and also gives null.
        try (Response response = OkHttp3Connection.CLIENT.newCall(request).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (Exception e) {
            printLog("getStringRequest failed: " + e);
            return null;
        }
    }

    /** Asks the driver to switch location on, with a button to the location settings. */
    public void showSettingsAlert(final Context context) {
        // Cancel has no listener and only dismisses; the positive button opens the system location
        // settings.
        new AlertDialog.Builder(context)
                .setTitle(R.string.util_gps_title)
                .setMessage(R.string.util_gps_message)
                .setPositiveButton(R.string.util_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.util_cancel, null)
                .show();
    }
}
