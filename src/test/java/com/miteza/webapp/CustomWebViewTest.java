/*
 * Robolectric tests drive MainActivity and its CustomWebView client through resource overrides,
 * simulated connectivity, WebView history and the main looper's clock. They check what the page
 * loads, which intents are started, and how the overlay, splash and refresh spinner react. Each
 * test calls start() after clear() has reset the static override map and splash reference. Several
 * tests change a resource after start() and expect the client to see the change, so they expect
 * resources to be read on each call rather than cached.
 */
package com.miteza.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The Config line installs Settings as the shadow of Resources for every test in this class, so
 * each getString and getInteger the app makes passes through the override map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CustomWebViewTest.Settings.class)
public class CustomWebViewTest {

    // Values a test sets in place of res/values; the rest come from the app's resources
    @Implements(Resources.class)
    public static class Settings extends ShadowResources {
        /**
         * Static because each Resources object gets its own shadow instance and all of them must
         * see one map. Each value's type must match the getter used, since the getters cast the
         * value to String or Integer.
         */
        static final Map<Integer, Object> values = new HashMap<>();
        @RealObject Resources resources;

        @Implementation
        protected String getString(int id) {
            // The Direct call runs the real Resources method instead of this shadow again, which
            // would otherwise recurse.
            return values.containsKey(id) ? (String) values.get(id) : reflector(Real.class, resources).getString(id);
        }

        @Implementation
        protected int getInteger(int id) {
            return values.containsKey(id) ? (Integer) values.get(id) : reflector(Real.class, resources).getInteger(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct String getString(int id);

            @Direct int getInteger(int id);
        }
    }

    /**
     * Set by start(); null until a test calls it.
     */
    MainActivity activity;
    WebView webView;
    WebViewClient client;
    String site;

    @Before
    public void clear() {
        // Both are static, so without this reset an earlier test's overrides and splash would leak
        // into the next test.
        Settings.values.clear();
        SplashScreenActivity.splashActivity = null;
    }

    // Starts the launcher as the phone does, and the splash it asks for
    private void start() {
        // setup() drives the activity through create and resume, so onCreate has already loaded
        // the site or shown the offline toast.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.theWebPage;
        client = shadowOf(webView).getWebViewClient();
        site = activity.getSiteUrl();
        // Robolectric only records started intents, so the splash that MainActivity asked for is
        // built here by hand. Building it runs its onCreate and fills splashActivity. Taking the
        // intent off the queue leaves later next() calls seeing only intents caused by the test
        // itself.
        Intent splash = next();
        if (splash != null) {
            assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
            Robolectric.buildActivity(SplashScreenActivity.class, splash).setup();
        }
    }

    private Intent next() {
        // Removes and returns the oldest started intent, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String lastLoaded() {
        // Includes javascript: URLs, so an injected script replaces the page URL as the last load.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void history(String... urls) {
        for (String url : urls) {
            // Adds entries to the shadow's history without loading them, giving the client's
            // back-stepping something to return to.
            shadowOf(webView).pushEntryToHistory(url);
        }
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs every posted task whose delay has run
        // out by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void offline() {
        // With no active network info, CheckNetwork.isInternetAvailable returns false for
        // everything after this call.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Consumes the next started intent, so calls must follow the order in which the client starts
     * activities.
     */
    private void assertStarted(String action, String url) {
        Intent intent = next();
        assertEquals(action, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * A custom tab is recognised by the browser package the intent targets and by its data URL.
     */
    private void assertCustomTab(String url) {
        Intent tab = next();
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(url, tab.getDataString());
    }

    @Test
    public void startShowsTheSiteWithLoading() {
        start();
        assertEquals("https://example.com/", lastLoaded());
        assertTrue(client instanceof CustomWebView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The WebView sits directly inside the swipe layout, so a pull gesture reaches the refresh
        // listener.
        assertSame(activity.mySwipeRefreshLayout, webView.getParent());
        assertEquals(View.VISIBLE, activity.loading.getVisibility());
    }

    @Test
    public void startOfflineTellsTheUser() {
        // Going offline before start() sends onCreate down the toast branch, so loadUrl is never
        // called and the last load stays null.
        offline();
        start();
        assertNull(lastLoaded());
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splashClosesWhenTheFirstPageFinishes() {
        // Default resources start a splash without a timer, so only the first finished page closes
        // it.
        start();
        assertFalse(SplashScreenActivity.splashActivity.isFinishing());
        client.onPageFinished(webView, site);
        assertTrue(SplashScreenActivity.splashActivity.isFinishing());
    }

    @Test
    public void splashOfOtherLengthClosesItselfAndIsSplash0StartsNone() {
        // 3000 differs from 999000, so the splash posts its own finish. onPageFinished must then
        // leave it alone, and idling 3000 ms runs the posted finish.
        Settings.values.put(R.integer.splash_display_length, 3000);
        start();
        Activity splash = SplashScreenActivity.splashActivity;
        client.onPageFinished(webView, site);
        assertFalse(splash.isFinishing());
        idle(3000);
        assertTrue(splash.isFinishing());

        // The static field is cleared so that the null check below proves that no new splash
        // started.
        SplashScreenActivity.splashActivity = null;
        Settings.values.put(R.integer.is_splash, 0);
        start();
        assertNull(SplashScreenActivity.splashActivity);
    }

    @Test
    public void ordinaryLinkLoadsBehindTheOverlay() {
        start();
        // 300 ms of idling gives the overlay's delayed changes time to run before visibility is
        // checked.
        client.onPageFinished(webView, site);
        idle(300);
        assertEquals(View.INVISIBLE, activity.loading.getVisibility());

        // The client returns true for a link on the site and loads it itself. The overlay then
        // shows at full alpha, and the WebView and swipe layout hide until that page finishes.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/about"));
        assertEquals("https://example.com/about", lastLoaded());
        idle(300);
        assertEquals(View.VISIBLE, activity.loading.getVisibility());
        assertEquals(1.0f, activity.loading.getAlpha(), 0);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, activity.mySwipeRefreshLayout.getVisibility());

        client.onPageFinished(webView, "https://example.com/about");
        idle(300);
        assertEquals(View.INVISIBLE, activity.loading.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, activity.mySwipeRefreshLayout.getVisibility());
    }

    @Test
    public void hasLoading0LeavesTheOverlayAlone() {
        // With has_loading 0, onCreate hides the overlay, and link loading must not show it again
        // or hide the WebView.
        Settings.values.put(R.integer.has_loading, 0);
        start();
        assertEquals(View.INVISIBLE, activity.loading.getVisibility());
        client.shouldOverrideUrlLoading(webView, "https://example.com/about");
        idle(300);
        assertEquals(View.INVISIBLE, activity.loading.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void linkOfflineLoadsNothingAndTellsTheUser() {
        start();
        // Going offline after start keeps the first load. The link is still consumed, but nothing
        // new loads, so the last load stays the site.
        offline();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/about"));
        assertEquals(site, lastLoaded());
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullReloadsAndFinishStopsTheSpinner() {
        start();
        SwipeRefreshLayout layout = activity.mySwipeRefreshLayout;
        // The spinner is set by hand, and the listener is read from the layout's private field,
        // because the test cannot perform a swipe.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        // One reload proves the MainActivity lambda ran, and the finished page must then clear the
        // spinner.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        client.onPageFinished(webView, site);
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void payLinksOpenInACustomTab() {
        start();
        // A trust-seal host and a path containing pay both go to a custom tab, while the WebView
        // stays on the site.
        for (String url : new String[]{"https://trustseal.enamad.ir/?id=1", "https://example.com/pay/7"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            assertCustomTab(url);
        }
        assertEquals(site, lastLoaded());
    }

    @Test
    public void customTabTakesTheRedirectWithTheUrlInBase64() {
        // A blank redirect makes the tab open the gateway URL itself.
        Settings.values.put(R.string.redirect, " ");
        start();
        client.shouldOverrideUrlLoading(webView, "https://zibal.ir/start/ab");
        assertCustomTab("https://zibal.ir/start/ab");

        // With a redirect set, the tab opens the redirect with the original URL in a url query
        // parameter as Base64, with its padding percent-escaped.
        Settings.values.put(R.string.redirect, "https://example.com/go");
        client.shouldOverrideUrlLoading(webView, "https://zibal.ir/start/ab");
        assertCustomTab("https://example.com/go?url=aHR0cHM6Ly96aWJhbC5pci9zdGFydC9hYg%3D%3D");
        client.shouldOverrideUrlLoading(webView, "https://www.zarinpal.com/pg/1");
        assertCustomTab("https://example.com/go?url=aHR0cHM6Ly93d3cuemFyaW5wYWwuY29tL3BnLzE%3D");

        // A plus in the Base64 survives the query; a long URL's Base64 is not wrapped
        String url = "https://example.com/~shop/pay/1?note=" + "a".repeat(60);
        client.shouldOverrideUrlLoading(webView, url);
        // getQueryParameter undoes the percent-escaping, so decoding the value must give back the
        // exact URL the client received.
        String value = next().getData().getQueryParameter("url");
        assertEquals(url, new String(Base64.decode(value, Base64.DEFAULT)));
        // Base64.DEFAULT inserts line breaks in long output, so a newline here would mean the
        // client kept that wrapping.
        assertFalse(value.contains("\n"));
    }

    @Test
    public void gatewayLinksOpenInACustomTabAndStepBack() {
        start();
        history("https://example.com/cart", "https://example.com/checkout");
        for (String url : new String[]{"https://sep.shaparak.ir/x", "https://example.org/payment/1", "https://www.zarinpal.com/pg/1"}) {
            // Loading a blank page before each link makes the client's step back visible as a
            // change in the last load.
            webView.loadUrl("about:blank");
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            assertCustomTab(url);
            assertEquals("https://example.com/cart", lastLoaded());
        }
    }

    @Test
    public void steppingBackFallsBackToTheSiteWithoutEnoughHistory() {
        start();
        // A single history entry is too little to step back through, so the client reloads the
        // site instead.
        history("https://example.com/cart");
        webView.loadUrl("about:blank");
        client.shouldOverrideUrlLoading(webView, "https://www.zarinpal.com/pg/1");
        assertEquals(site, lastLoaded());

        history("https://example.com/checkout");
        // The same fallback applies when a finished order-pay page is followed by a gateway start
        // without enough history.
        client.onPageFinished(webView, "https://example.com/checkout/order-pay?key=5");
        webView.loadUrl("about:blank");
        client.onPageStarted(webView, "https://sep.shaparak.ir/x", null);
        assertEquals(site, lastLoaded());
    }

    @Test
    public void zibalAndOrderPayPagesGoToTheBrowserAndStepBack() {
        start();
        history("https://example.com/cart", "https://example.com/checkout");
        for (String url : new String[]{"https://gateway.zibal.io/start/1", "https://example.com/checkout/order-pay/5/"}) {
            webView.loadUrl("about:blank");
            // These pages arrive through onPageStarted, not a link override, and must still hand
            // the URL to an outside browser and step the WebView back.
            client.onPageStarted(webView, url, null);
            assertStarted(Intent.ACTION_VIEW, url);
            assertEquals("https://example.com/cart", lastLoaded());
        }
    }

    @Test
    public void shaparakHandsTheLastOrderPayPageToTheBrowser() {
        start();
        history("https://example.com/cart", "https://example.com/checkout", "https://example.com/pay-now");
        // The finished order-pay URL is remembered, so the gateway start sends that page to the
        // browser rather than the gateway URL.
        client.onPageFinished(webView, "https://example.com/checkout/order-pay?key=5");
        client.onPageStarted(webView, "https://sep.shaparak.ir/x", null);
        assertStarted(Intent.ACTION_VIEW, "https://example.com/checkout/order-pay?key=5");
        assertEquals("https://example.com/cart", lastLoaded());
    }

    @Test
    public void browserIntentPicksABrowserElseStaysImplicit() {
        start();
        String url = "https://gateway.zibal.io/start/1";
        // With no registered handler, the intent names no component and is left for the system to
        // resolve.
        assertNull(CustomWebView.getBrowserIntent(activity, url).getComponent());
        for (String name : new String[]{"org.example.browser.Viewer", "org.example.Browser"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "org.example";
            info.activityInfo.name = name;
            // Both entries resolve the same view intent, so the expected pick comes from the
            // client's own choice between them and not from resolution order alone.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
        }
        assertEquals("org.example.Browser", CustomWebView.getBrowserIntent(activity, url).getComponent().getClassName());
    }

    @Test
    public void contactLinksGoToThePhonesApps() {
        start();
        // A phone link opens the dialer, while sms, mail and messaging links are passed on as
        // plain view intents.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+982112345678"));
        assertStarted(Intent.ACTION_DIAL, "tel:+982112345678");
        for (String url : new String[]{"sms:+982112345678", "https://api.whatsapp.com/send?phone=98",
                "mailto:info@example.com", "https://t.me/example"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            assertStarted(Intent.ACTION_VIEW, url);
        }
        // A data: link is consumed without starting anything or replacing the page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "data:text/plain,hi"));
        assertNull(next());
        assertEquals(site, lastLoaded());

        // A link whose app the phone lacks is dropped, and the app keeps running
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String url : new String[]{"tg://resolve?domain=example", "whatsapp://send?phone=98"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
        }
        assertEquals(site, lastLoaded());
    }

    @Test
    public void pageStartInjectsTheConfiguredFilesASecondLater() {
        // Both addresses are overridden so that the injected script names known URLs.
        Settings.values.put(R.string.css_address, "https://example.com/app.css");
        Settings.values.put(R.string.js_address, "https://example.com/app.js");
        start();
        client.onPageStarted(webView, "https://example.com/about", null);
        // The injection is posted 1000 ms after the page starts: at 999 ms the last load is still
        // the site, and 1 ms more runs it.
        idle(999);
        assertEquals(site, lastLoaded());
        idle(1);
        assertTrue(lastLoaded().startsWith("javascript:(function() {"));
        assertTrue(lastLoaded().contains("link.href = 'https://example.com/app.css';"));
        assertTrue(lastLoaded().contains("scriptTag.src = 'https://example.com/app.js';"));
    }

    @Test
    public void injectionSkipsABlankOrZeroAddress() {
        // A blank CSS address, together with the default JS address, yields a script with an empty
        // body, so neither tag is added.
        Settings.values.put(R.string.css_address, " ");
        start();
        client.onPageStarted(webView, "https://example.com/about", null);
        idle(1000);
        assertEquals("javascript:(function() {})()", lastLoaded());
    }

    @Test
    public void isTab1StylesTheBottomBarOfEachFinishedPage() {
        start();
        // By default, a finished page loads the ajaxComplete hook, and 10 ms of idling lets any
        // posted work run.
        client.onPageFinished(webView, site);
        idle(10);
        assertTrue(lastLoaded().startsWith("javascript:jQuery"));

        // With is_tab 1, the latest load becomes the style script that Tabs.injectCSS builds from
        // the tab CSS.
        Settings.values.put(R.integer.is_tab, 1);
        client.onPageFinished(webView, site);
        idle(10);
        assertTrue(lastLoaded().startsWith("javascript:"));
        assertTrue(lastLoaded().contains("style.innerHTML = '" + activity.getString(R.string.tab_css) + "';"));
    }

    @Test
    public void finishedPageForwardsAjaxCompleteWithTheUrlEscaped() {
        start();
        // A quote and a backslash in the URL must each gain a backslash, so a'b\c arrives as
        // a\'b\\c inside the single-quoted JavaScript string.
        client.onPageFinished(webView, "https://example.com/a'b\\c");
        assertEquals("javascript:jQuery(document).ajaxComplete(function (event, request, settings) { "
                + "ajaxHandler.ajaxResponse('https://example.com/a\\'b\\\\c')});", lastLoaded());
    }

    @Test
    public void sslErrorIsLoggedAndCancelled() {
        start();
        boolean[] cancelled = {false};
        // The handler only records whether cancel was called, so the test sees the client's choice
        // directly.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, site));
        assertTrue(cancelled[0]);
        assertFalse(ShadowLog.getLogsForTag("SSL_ERROR").isEmpty());
    }

    @Test
    public void mimeTypeComesFromTheExtension() {
        // The type comes from the file extension: pdf gives application/pdf, and a path with no
        // extension gives null.
        assertEquals("application/pdf", CustomWebView.getMimeType("https://example.com/files/a.pdf"));
        assertNull(CustomWebView.getMimeType("https://example.com/about"));
    }
}
