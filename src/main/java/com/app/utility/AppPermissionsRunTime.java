/*
 * Checks a list of runtime permissions against the activity and asks, in one system prompt, only
 * for those not yet granted. The caller learns the user's answer later, through the activity's
 * result callback with the same request code. On denial it can show Utility's dialog through
 * aDialogOnPermissionDenied.
 */
package com.app.utility;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permission requests: asks for what is not yet granted; the answer reaches the
 * activity's onRequestPermissionsResult with the given request code.
 */
public class AppPermissionsRunTime {

    /**
     * Maps each constant to its Manifest permission string, so callers pass enum values and the
     * platform receives the raw permission names.
     */
    public enum MyPermissionConstants {
        PERMISSION_READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE),
        PERMISSION_CAMERA(Manifest.permission.CAMERA),
        PERMISSION_WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        PERMISSION_READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
        PERMISSION_ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
        PERMISSION_ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION),
        PERMISSION_CALL(Manifest.permission.CALL_PHONE);

        public final String permission;

        MyPermissionConstants(String permission) {
            this.permission = permission;
        }
    }

    /** True when all are granted; otherwise requests the missing ones and returns false. */
    public static boolean checkPermission(Activity activity, ArrayList<MyPermissionConstants> permissions, int requestCode) {
        // Collects only the ungranted permissions, so a repeat call after partial approval asks
        // only for what is still missing; for CAMERA and CALL with only CAMERA granted, missing is
        // just CALL_PHONE.
        ArrayList<String> missing = new ArrayList<>();
        for (MyPermissionConstants p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p.permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p.permission);
            }
        }
        // An empty input list also ends here and returns true without any prompt.
        if (missing.isEmpty()) {
            return true;
        }
        // The request is asynchronous, so false means the decision is still pending, not that it
        // was refused.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Only forwards to Utility's permission-denied dialog.
     */
    public static void aDialogOnPermissionDenied(Activity activity) {
        Utility.aDialogOnPermissionDenied(activity);
    }
}
