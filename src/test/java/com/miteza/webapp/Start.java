/*
 * Finds the launcher activity in the package manager, builds it by class name through Robolectric,
 * prints its view tree, and then lists every intent it started. The output shows the first screen
 * the app produces and where it hands off.
 */
package com.miteza.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The README's start command, not a test: the host's part only. It starts the manifest's launcher
// activity under Robolectric and prints what the app then shows and starts.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage resolves the manifest's launcher entry; its component names
        // the class to build.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass rejects a launcher class that is not an Activity before buildActivity is
        // reached.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + activity.getClass().getName());
        print(activity.findViewById(android.R.id.content), "");
        // Robolectric only queues started intents, so this drains the queue until
        // getNextStartedActivity returns null.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("It started " + started);
        }
    }

    private static void print(View view, String indent) {
        // Views without an id have a non-positive value, which has no resource entry name, so they
        // print a blank instead.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id
                + (view.isShown() ? " shown" : " hidden"));
        if (view instanceof WebView) {
            // The shadow reports the last URL passed to loadUrl and the client that was set,
            // showing what the page began with.
            System.out.println(indent + "  URL " + shadowOf((WebView) view).getLastLoadedUrl()
                    + ", client " + shadowOf((WebView) view).getWebViewClient().getClass().getName());
        }
        // The loop condition tests the type each pass, so plain views print no children, and each
        // level of depth adds two spaces.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
