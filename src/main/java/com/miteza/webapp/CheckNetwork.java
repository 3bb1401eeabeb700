/*
 * Reports whether the device has a connected active network, which MainActivity checks before
 * loading the site.
 */
package com.miteza.webapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetwork {

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, so the result is false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
