package com.app.citycabs;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/**
 * While the driver navigates in another app, shows a "Back to app" button over other apps. Tapping
 * it brings MainActivity to the front and ends the service. Screens of the app click closeButton
 * when they resume, which removes the overlay and stops the service.
 */
public class ShortCutService extends Service {

    /** Not attached to any window; its click removes the overlay and stops the service. */
    public static View closeButton;
    private WindowManager windowManager;
    private Button backButton;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;

        backButton = new Button(this);
        backButton.setText(R.string.scr_back_to_app);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShortCutService.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                closeOverlay();
            }
        });

        closeButton = new View(this);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOverlay();
            }
        });

        windowManager.addView(backButton, params);
    }

    private void closeOverlay() {
        removeOverlay();
        stopSelf();
    }

    /** Removes the button from the window once; later calls do nothing. */
    private void removeOverlay() {
        if (backButton != null) {
            windowManager.removeView(backButton);
            backButton = null;
        }
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        closeButton = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
