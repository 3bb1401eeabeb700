/*
 * Hosts the app's single WebView. onCreate reads integer switches from resources, hands the
 * WebView to a CustomWebView client, sets up the loading overlay and pull-to-refresh, may start
 * the splash activity, and then loads the site through checkInternet. The public WebView field is
 * what Tabs loads its script into. prevUrl is a plain holder that stays null until set.
 */
package com.miteza.webapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends Activity {

    public WebView theWebPage;
    View loading;
    SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * 0/1 switches and a delay, read once in onCreate; later resource changes don't reach these
     * fields.
     */
    int HAS_LOADING;
    int IS_PULL_REFRESH;
    int SPLASH_DISPLAY_LENGTH;
    private String prevUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        HAS_LOADING = getResources().getInteger(R.integer.has_loading);
        IS_PULL_REFRESH = getResources().getInteger(R.integer.is_pull_refresh);
        SPLASH_DISPLAY_LENGTH = getResources().getInteger(R.integer.splash_display_length);

        theWebPage = findViewById(R.id.web_view);
        loading = findViewById(R.id.loading);
        mySwipeRefreshLayout = findViewById(R.id.swipe_refresh);

        // The injected javascript: URLs need JavaScript
        theWebPage.getSettings().setJavaScriptEnabled(true);
        theWebPage.setWebViewClient(new CustomWebView(this));

        // Only 0 hides the overlay; any other value leaves it shown.
        if (HAS_LOADING == 0) {
            loading.setVisibility(View.INVISIBLE);
        }
        // Only exactly 1 turns on pull-to-refresh; any other value disables the gesture on the
        // layout.
        if (IS_PULL_REFRESH == 1) {
            mySwipeRefreshLayout.setOnRefreshListener(() -> theWebPage.reload());
        } else {
            mySwipeRefreshLayout.setEnabled(false);
        }

        // The splash is started before the first load, so it covers this activity while the site
        // loads.
        if (getResources().getInteger(R.integer.is_splash) == 1) {
            startActivity(new Intent(this, SplashScreenActivity.class));
        }
        checkInternet();
    }

    /**
     * Read from resources on every call rather than cached.
     */
    public String getSiteUrl() {
        return getResources().getString(R.string.site_url);
    }

    public String getPrevUrl() {
        return prevUrl;
    }

    public void setPrevUrl(String prevUrl) {
        this.prevUrl = prevUrl;
    }

    // Loads the site when online, else tells the user there is no connection
    public void checkInternet() {
        // When offline, nothing is loaded and nothing retries here.
        if (CheckNetwork.isInternetAvailable(this)) {
            theWebPage.loadUrl(getSiteUrl());
        } else {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
        }
    }
}
