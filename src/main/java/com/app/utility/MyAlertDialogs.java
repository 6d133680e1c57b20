package com.app.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.app.citycabs.MainActivity;
import com.app.citycabs.R;

/**
 * One-button message dialogs used by the screens.
 */
public class MyAlertDialogs {

    public MyAlertDialogs() {
    }

    /** A message with OK; with flag true it cannot be dismissed except by OK. */
    public void adNotificationAlert(Context context, String title, String message, boolean flag) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(!flag)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * A message whose OK returns to MainActivity on a fresh task; flag 1 means the caller is
     * already inside MainActivity, so OK only closes the dialog.
     */
    public void adMoveToMainActivity(final Activity activity, String title, String message, final int flag) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (flag != 1) {
                            Intent intent = new Intent(activity, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    /** The admin's push message; OK also forgets the stored message. */
    public void mShowNotification(String message, final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.admin_push_tittle)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SessionManager(context).setNotificationMessage("");
                    }
                })
                .show();
    }

    /** A message whose OK closes the current screen. */
    public void adFinishCrntActivity(final Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                })
                .show();
    }
}
