/*
 * Shows a static layout with a back area that finishes the screen with the slide-right animation.
 */
package com.app.citycabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the drivers' terms of use; the text is set in the layout from a string resource.
 */
public class TermandCondtion extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_activity);
        // Best effort: getActionBar returns null under a theme without an action bar, and the
        // exception is only printed.
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout llBackBtnJobDtl = (LinearLayout) findViewById(R.id.llBackBtnJobDtl);
        llBackBtnJobDtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
            }
        });
    }
}
