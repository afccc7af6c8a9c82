/*
 * Reports the active network's type name through ConnectivityManager.
 */
package com.lanviza.utils.device;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * The network the device is on.
 */
public class NetworkInfo {

    /**
     * The active network's type name ("WIFI", "MOBILE", ...); null when offline or when the app may
     * not read the network state.
     */
    public static String getNetworkName(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo active = manager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null with no connection, and the catch also gives null,
            // so callers cannot tell offline from a denied permission.
            return active == null ? null : active.getTypeName();
        } catch (SecurityException e) {
            return null;
        }
    }
}
