/*
 * Shows the splash layout, stores itself in a static field so it can be closed from outside, and
 * schedules its own finish after the configured delay.
 */
package com.miteza.webapp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreenActivity extends Activity {

    // Closed by CustomWebView.onPageFinished when SPLASH_DISPLAY_LENGTH is 999000
    public static Activity splashActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashActivity = this;

        int splashDisplayLength = getResources().getInteger(R.integer.splash_display_length);
        // With 999000, no timer is posted, so the splash stays until it is finished from outside.
        if (splashDisplayLength != 999000) {
            new Handler().postDelayed(this::finish, splashDisplayLength);
        }
    }
}
