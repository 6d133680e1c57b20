/*
 * Builds one invite message by putting the session's registration address into the scr_invite_text
 * string. The message is shown on screen and, on tap, sent through the system share chooser.
 */
package com.app.citycabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.utility.SessionManager;

/**
 * Shows an invitation with the driver registration address and shares it through any app that
 * takes plain text.
 */
public class InviteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_activity);
        try {
            getActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built once and captured by the share listener, so the shared text always matches the
        // text on screen.
        final String inviteText = getString(R.string.scr_invite_text, new SessionManager(this).getRegURL());
        TextView tv_invite_text = (TextView) findViewById(R.id.tv_invite_text);
        tv_invite_text.setText(inviteText);

        Button btn_share = (Button) findViewById(R.id.btn_invite_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND with type text/plain and EXTRA_TEXT lets any app that accepts plain
                // text receive the message; createChooser shows the app list every time instead of
                // using a saved default.
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, inviteText);
                startActivity(Intent.createChooser(send, getString(R.string.scr_share_via)));
            }
        });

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
