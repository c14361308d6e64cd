/*
 * Answers connectivity questions from the active NetworkInfo, treating a missing connectivity
 * service or no active network as offline.
 */
package com.meizu.statsapp.v3.lib.plugin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetInfoUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean isWiFiWorking(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A connected mobile network gives false here but true from isOnline.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or no network is active; both callers check for it.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
