/*
 * Holds a MainActivity and loads a javascript: URL into its WebView that appends a style element
 * built from a string resource.
 */
package com.miteza.webapp.Tabs;

import com.miteza.webapp.MainActivity;
import com.miteza.webapp.R;

public class Tabs {

    MainActivity mainActivity;

    public Tabs(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    // Adds the bottom-bar CSS from strings.xml to the page as a <style> element
    public void injectCSS() {
        String css = this.mainActivity.getResources().getString(R.string.tab_css);
        // The script runs in the page shown at call time, so the style lasts only until another
        // page loads.
        this.mainActivity.theWebPage.loadUrl("javascript:(function() {" +
                "var style = document.createElement('style');" +
                "style.innerHTML = '" + css + "';" +
                "document.head.appendChild(style);" +
                "})()");
    }
}
