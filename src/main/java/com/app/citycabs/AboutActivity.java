/*
 * Shows the version from Utility.currentVersion inside the scr_version string and closes when the
 * back area is tapped.
 */
package com.app.citycabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.utility.Utility;

/**
 * Shows the app name and its version name.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        // Hiding the action bar is best effort: getActionBar returns null under a theme without
        // one, and the exception is only printed.
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tv_version = (TextView) findViewById(R.id.tv_about_version);
        // If reading the version fails, the label keeps its layout text and the error is only
        // logged.
        try {
            tv_version.setText(getString(R.string.scr_version, Utility.currentVersion(this)));
        } catch (Exception e) {
            Utility.printLog("AboutActivity currentVersion exception " + e);
        }

        LinearLayout llBackBtnJobDtl = (LinearLayout) findViewById(R.id.llBackBtnJobDtl);
        llBackBtnJobDtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the slide-right animation for the close that finish starts.
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
            }
        });
    }
}
