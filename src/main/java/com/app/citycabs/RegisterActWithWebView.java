/*
 * Shows the registration page in a web view. The URL comes from the session, a blocking progress
 * dialog is shown before loading, and the web view client closes it when a page finishes.
 * JavaScript is enabled, while file access from the page is turned off.
 */
package com.app.citycabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.app.utility.SessionManager;
import com.app.utility.Utility;

/**
 * Activity that shows the registration page in a web view.
 */
public class RegisterActWithWebView extends Activity {

    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_with_webview);
        // Shown before the load starts so the user cannot act on a blank view; onPageFinished
        // closes it, or onDestroy when the activity goes first.
        mDialog = Utility.GetProcessDialog(this);
        mDialog.setMessage(getResources().getString(R.string.str_please_wait));
        mDialog.setCancelable(false);
        mDialog.show();

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        LinearLayout llBackBtnJobDtl = (LinearLayout) findViewById(R.id.llBackBtnJobDtl);
        llBackBtnJobDtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.Register_webview);
        // onPageFinished runs for every finished page, including later navigations; dismissing
        // again after the first page has no further effect.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog.cancel();
                }
            }
        });
        SessionManager sessionManager = new SessionManager(this);
        webView.loadUrl(sessionManager.getRegURL());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

    }

    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

}
