/*
 * Reports whether the device has a connected Wi-Fi or mobile-data network, judged only by the
 * connectivity service's active network.
 */
package com.norlelor.asset.retailapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** A {@link NetworkUtils} holds static utility methods. */
public class NetworkUtils {

    /**
     * Checks if the Network is Available
     * 
     * @param context
     * @return returns boolean
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // A missing connectivity service and an absent active network both count as offline.
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo == null) {
            return false;
        }

        int networkType = activeNetworkInfo.getType();

        // Any other active type, such as Ethernet, gives false even when it is connected.
        if (networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_MOBILE) {
            return activeNetworkInfo.isConnected();
        }
        
        return false;
    }
}
