/*
 * Starts SplashActivity under Robolectric and prints its title with the test server's origin,
 * followed by the visible screen as text. print walks the view tree depth first and skips hidden
 * views along with their children. Each TextView prints its text, or its hint in brackets when the
 * text is empty.
 */
package com.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.citycabs.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The README's start: SplashActivity against the test server, its screen printed as text. */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
        System.out.println("=== " + splash.getTitle() + " (test server " + server.origin() + ") ===");
        print(splash.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
