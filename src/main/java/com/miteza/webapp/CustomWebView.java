/*
 * Routes every navigation in the activity's WebView and dresses each page it shows. Links to
 * payment gateways and trust-seal sites leave the app for a Chrome custom tab or an external
 * browser while the WebView steps back in its history. Phone, SMS, WhatsApp, mail and Telegram
 * links go to other apps, and ordinary links load in place behind a loading overlay. The class
 * shares the MainActivity's WebView, loading view, swipe layout and flags. onPageFinished records
 * the last order-pay URL with setPrevUrl, and onPageStarted reads it back with getPrevUrl for
 * shaparak pages.
 */
package com.miteza.webapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.miteza.webapp.Tabs.Tabs;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class CustomWebView extends WebViewClient {

    /**
     * Owner activity whose views, flags, resources and previous-URL state are read and changed by
     * every callback.
     */
    MainActivity mainActivity;
    /**
     * Copied once in the constructor, so the activity must create its WebView before building this
     * client, or this field stays null.
     */
    WebView theWebPage;

    public CustomWebView(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.theWebPage = mainActivity.theWebPage;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Logs the numeric primary error and the failing URL before the platform's default
        // handling runs.
        Log.e("SSL_ERROR", "SSL Error: " + error.getPrimaryError() + " on " + error.getUrl());
        // Let the platform handle certificate errors (cancels the load)
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Shares its log tag with the other two callbacks, so entries are told apart only by the
        // URL.
        Log.d("shouldOverrideUrlLoading", "shouldOverrideUrlLoading: " + url);
        super.onPageStarted(view, url, favicon);

        // Matching is by substring, so a host or path named anywhere in the URL, query string
        // included, counts.
        if (url.contains("shaparak.ir")
                || url.contains("gateway.zibal.io")
                || url.contains("/order-pay/")) {

            // A zibal gateway or order-pay page is itself handed to an external browser.
            if (url.contains("gateway.zibal.io")
                    || url.contains("/order-pay/")
            ) {

                // Open this URL in the standard browser
                Intent browserIntent = getBrowserIntent(mainActivity, url);
                view.getContext().startActivity(browserIntent);

                // Stops the page, then loads the history entry before the current index, or the
                // site URL when the index is 0. For example, at index 3 item 2 is loaded.
                theWebPage.stopLoading();
                // Load the previous URL in your WebView
                String lastUrl = this.mainActivity.getSiteUrl();
                // Create a BackForwardList to see current position.
                WebBackForwardList mWebBackForwardList = view.copyBackForwardList();
                // Step back in history if there is an earlier entry.
                if (mWebBackForwardList.getCurrentIndex() > 0) {
                    lastUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
                }
                theWebPage.loadUrl(lastUrl);

            } else {

                // Open the previous URL in the standard browser
                Intent browserIntent = getBrowserIntent(mainActivity, mainActivity.getPrevUrl());
                // A shaparak-only page sends the order-pay URL saved by onPageFinished to the
                // browser instead of the current URL.
                view.getContext().startActivity(browserIntent);

                theWebPage.stopLoading();

                // Load the previous URL in your WebView
                String lastUrl = this.mainActivity.getSiteUrl();
                // Create a BackForwardList to see current position.
                WebBackForwardList mWebBackForwardList = view.copyBackForwardList();
                // Step back two entries in history if they exist.
                if (mWebBackForwardList.getCurrentIndex() > 1) {
                    // Goes two entries back, so index 4 loads item 2, while index 0 or 1 falls
                    // back to the site URL.
                    lastUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 2).getUrl();
                }
                theWebPage.loadUrl(lastUrl);

            }
        } else {
            // Non-payment pages get the resource CSS and JS injected one second after loading
            // starts, through a Handler bound to the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Inject CSS and JS after a delay
                    injectCSS();
                }
            }, 1000); // 1000ms delay
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("shouldOverrideUrlLoading", "shouldOverrideUrlLoading: " + url);
        // Trust-seal hosts, some gateways and any URL containing "/pay/" open in a custom tab and
        // are never loaded here.
        if (url.contains("samandehi.ir")
                || url.contains("ecunion.ir")
                || url.contains("enamad.ir")
                || url.contains("nextpay.org")
                || url.contains("zibal.ir")
                || url.contains("/pay/")
        ) {

            // A blank or whitespace-only redirect resource selects the raw-URL branch below.
            String redirectURL = this.mainActivity.getResources().getString(R.string.redirect);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            // Gives the custom tab a white toolbar, taken from the app's color resource.
            builder.setToolbarColor(ContextCompat.getColor(this.mainActivity, R.color.white));

            // A blank redirect resource sends the raw URL to the tab. Otherwise the URL's UTF-8
            // bytes are Base64-encoded on one line and percent-encoded into ?url=; for example "ab"
            // gives "YWI%3D".
            if (!redirectURL.trim().equals("")) {
                // If UTF-8 were unavailable, the empty array would go unchanged to Base64, giving
                // an empty url parameter.
                byte[] encodeValue = new byte[0];
                try {
                    encodeValue = url.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                CustomTabsIntent customTabsIntent = builder.build();
                // Reads the redirect resource again, which gives the same base as redirectURL.
                openCustomTab(this.mainActivity, customTabsIntent,
                        Uri.parse(this.mainActivity.getResources().getString(R.string.redirect) + "?url=" + Uri.encode(Base64.encodeToString(encodeValue, Base64.NO_WRAP))));
            } else {
                CustomTabsIntent customTabsIntent = builder.build();
                openCustomTab(this.mainActivity, customTabsIntent, Uri.parse(url));
            }

            // Returning true tells the WebView not to load the URL itself.
            return true;

        } else if (url.contains("shaparak.ir")
                || url.contains("payment")
                || url.contains("zarinpal")) {

            // Any URL with "payment" in it lands here, including plain site pages whose path or
            // query holds that word.
            if (url.contains("payment")
                    || url.contains("zarinpal")
                    || url.contains("shaparak.ir")
            ) {

                String redirectURL = this.mainActivity.getResources().getString(R.string.redirect);
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(ContextCompat.getColor(this.mainActivity, R.color.white));
                if (!redirectURL.trim().equals("")) {
                    byte[] encodeValue = new byte[0];
                    try {
                        encodeValue = url.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    CustomTabsIntent customTabsIntent = builder.build();
                    openCustomTab(this.mainActivity, customTabsIntent,
                            Uri.parse(this.mainActivity.getResources().getString(R.string.redirect) + "?url=" + Uri.encode(Base64.encodeToString(encodeValue, Base64.NO_WRAP))));
                } else {
                    CustomTabsIntent customTabsIntent = builder.build();
                    openCustomTab(this.mainActivity, customTabsIntent, Uri.parse(url));
                }

                // After the tab opens, the WebView stops and reloads one entry back, or the site
                // URL when there is no earlier entry.
                theWebPage.stopLoading();
                // Load the previous URL in your WebView
                String lastUrl = this.mainActivity.getSiteUrl();
                // Create a BackForwardList to see current position.
                WebBackForwardList mWebBackForwardList = view.copyBackForwardList();
                // Step back in history if there is an earlier entry.
                if (mWebBackForwardList.getCurrentIndex() > 0) {
                    lastUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
                }
                theWebPage.loadUrl(lastUrl);

            } else {

                // Open the previous URL in the standard browser
                Intent browserIntent = getBrowserIntent(mainActivity, mainActivity.getPrevUrl());
                view.getContext().startActivity(browserIntent);

                theWebPage.stopLoading();
                // Load the previous URL in your WebView
                String lastUrl = this.mainActivity.getSiteUrl();
                // Create a BackForwardList to see current position.
                WebBackForwardList mWebBackForwardList = view.copyBackForwardList();
                // Step back two entries in history if they exist.
                if (mWebBackForwardList.getCurrentIndex() > 1) {
                    lastUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 2).getUrl();
                }
                theWebPage.loadUrl(lastUrl);

            }
            return true;
        } else if (url.startsWith("tel:")) {
            // ACTION_DIAL only fills in the dialer; the user still places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startContactApp(this.mainActivity, intent);
            return true;
        } else if (url.startsWith("sms:")) {
            startContactApp(view.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else if (url.contains("api.whatsapp.com") ||
                url.contains("web.whatsapp.com") ||
                url.startsWith("whatsapp://")) {
            startContactApp(view.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else if (url.contains("data:")) {
            // data: links are swallowed without loading
            return true;
        } else if (url.contains("mailto:")) {
            startContactApp(view.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else if (url.contains("tg:") || url.contains("https://telegram.me") || url.contains("https://t.me")) {
            startContactApp(view.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else {
            // Every other link is loaded here by the client itself and true is returned. When
            // offline, nothing loads and the activity's checkInternet runs instead.
            if (CheckNetwork.isInternetAvailable(this.mainActivity)) {
                // A nonzero HAS_LOADING turns on the overlay: it moves to a 10px offset and fades
                // in over 200 ms, then hides the WebView and, with pull-to-refresh on, the swipe
                // layout.
                if (this.mainActivity.HAS_LOADING != 0) {
                    // Animate in Loading
                    this.mainActivity.loading.animate().translationY(10)
                            .alpha(1.0f)
                            .setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    if (mainActivity.IS_PULL_REFRESH == 1) {
                                        mainActivity.mySwipeRefreshLayout.setVisibility(View.INVISIBLE);
                                    }
                                    theWebPage.setVisibility(View.INVISIBLE);
                                    mainActivity.loading.setVisibility(View.VISIBLE);
                                }
                            });
                }
                view.loadUrl(url);
            } else {
                this.mainActivity.checkInternet();
            }
            return true;
        }
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        // With the is_tab resource at 1, each finished page gets a new Tabs instance that injects
        // its CSS 10 ms later.
        int is_new_bottom_bar = this.mainActivity.getResources().getInteger(R.integer.is_tab);
        if (is_new_bottom_bar == 1) {
            // make bottom bar new
            new Handler().postDelayed(() -> {
                Tabs tabs = new Tabs(mainActivity);
                tabs.injectCSS();
            }, 10); // Delay in milliseconds
        }

        Log.d("shouldOverrideUrlLoading", "shouldOverrideUrlLoading: " + url);
        super.onPageFinished(view, url);

        if (url.contains("order-pay")) {
            // Saves this URL so a later shaparak page can reopen it in the browser. For example,
            // finishing ".../order-pay/42/" makes that URL the one passed to getBrowserIntent.
            this.mainActivity.setPrevUrl(url);
        }
        // Forward jQuery ajaxComplete events to the ajaxHandler bridge
        String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'");
        // Needs jQuery on the page and a JavaScript interface named ajaxHandler. Each completed
        // AJAX request reports this page URL, not the request URL.
        view.loadUrl("javascript:jQuery(document).ajaxComplete(function (event, request, settings) { ajaxHandler.ajaxResponse('" + escapedUrl + "')});");

        // Reverses the overlay from shouldOverrideUrlLoading: it slides down by its own height and
        // fades out, then the WebView and swipe layout are shown again.
        if (this.mainActivity.HAS_LOADING != 0) {
            // Animate Loading
            this.mainActivity.loading.animate().translationY(this.mainActivity.loading.getHeight())
                    .alpha(0.0f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            theWebPage.setVisibility(View.VISIBLE);
                            if (mainActivity.IS_PULL_REFRESH == 1) {
                                mainActivity.mySwipeRefreshLayout.setVisibility(View.VISIBLE);
                            }
                            mainActivity.loading.setVisibility(View.INVISIBLE);
                        }
                    });
        }

        if (this.mainActivity.getResources().getInteger(R.integer.is_splash) == 1) {
            // Close Splash Activity
            if (this.mainActivity.SPLASH_DISPLAY_LENGTH == 999000) {
                // The splash is finished through its static reference only when is_splash is 1 and
                // the display length equals 999000.
                SplashScreenActivity.splashActivity.finish();
            }
        }

        // Stop the pull-to-refresh indicator
        if (mainActivity.IS_PULL_REFRESH == 1) {
            // Clears the swipe spinner that a pull-to-refresh reload started.
            mainActivity.mySwipeRefreshLayout.setRefreshing(false);
        }
    }

    // Hands a contact link to the phone's app; a link that no app takes is dropped
    private static void startContactApp(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Nothing on the phone opens it
        }
    }

    /**
     * Resolves every activity that can view the URL and pins the first whose class name contains
     * "Browser" or "chrome". The check is case-sensitive, and with no match the intent stays
     * implicit, so the system picks the handler.
     */
    public static Intent getBrowserIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> lInfo = pm.queryIntentActivities(intent, 0);

        for (int i = 0; i < lInfo.size(); i++) {
            ResolveInfo info = lInfo.get(i);
            if (info.activityInfo.name.contains("Browser") || info.activityInfo.name.contains("chrome")) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                break;
            }
        }

        return intent;
    }
    /**
     * Builds a single self-invoking script, skipping the CSS or JS part when its address is blank
     * or "0". The addresses go unescaped into single-quoted JS strings, so they must hold no
     * single quote. An element that fails to load removes itself, and with both parts skipped an
     * empty function runs.
     */
    private void injectCSS() {
        try {
            // Retrieve dynamic CSS and JS file addresses from strings.xml
            String cssFileAddress = this.mainActivity.getResources().getString(R.string.css_address);
            String jsFileAddress = this.mainActivity.getResources().getString(R.string.js_address);

            // Initialize the injection script
            StringBuilder injectionScript = new StringBuilder("(function() {");

            // Add script for loading CSS file if the CSS address is not empty or "0"
            if (!cssFileAddress.trim().isEmpty() && !cssFileAddress.equals("0")) {
                injectionScript.append(
                        "var link = document.createElement('link');" +
                                "link.rel = 'stylesheet';" +
                                "link.type = 'text/css';" +
                                "link.href = '" + cssFileAddress + "';" +
                                "link.onload = function(){ console.log('css loaded'); };" +
                                "link.onerror = function(){ link.remove(); console.log('css failed, removed'); };" +
                                "document.head.appendChild(link);"
                );
            }

            // Add script for loading JS file if the JS address is not empty or "0"
            if (!jsFileAddress.trim().isEmpty() && !jsFileAddress.equals("0")) {
                injectionScript.append(
                        "var scriptTag = document.createElement('script');" +
                                "scriptTag.src = '" + jsFileAddress + "';" +
                                "scriptTag.onload = function(){ console.log('js loaded'); };" +
                                "scriptTag.onerror = function(){ scriptTag.remove(); console.log('js failed, removed'); };" +
                                "document.head.appendChild(scriptTag);"
                );
            }

            // Closes the function so the appended parts share one scope, and the link and
            // scriptTag variables stay local to it.
            injectionScript.append("})()");

            // Evaluate the injection script
            theWebPage.loadUrl("javascript:" + injectionScript.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the Chrome package on the tab's intent, so launchUrl opens the URL only in that browser
     * and never in another custom-tab provider.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri) {
        // package name is the default package for our custom tab
        String packageName = "com.android.chrome";
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.launchUrl(activity, uri);
    }

    /**
     * Returns the MIME type for the URL's extension, or null when MimeTypeMap knows no type for
     * it. For example, "files/a.png" gives "image/png".
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

}
