/*
 * Tells whether a weather refresh can start by asking the connectivity service, reached through
 * App's static instance, so it only works after App.onCreate.
 */
package com.brinedor.weather.widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AvailabilityUtil {

    /**
     * Refresh can run only while the device has a connected network.
     */
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null active network means there is no network at all.
        return networkInfo != null && networkInfo.isConnected();
    }
}
