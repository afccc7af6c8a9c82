/*
 * Looks up the package manager and five system services from one Context at construction. It
 * exposes them as final package-private fields, so engine code reads the handles directly instead
 * of querying the Context again.
 */
package com.lanviza.engine;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

class DeviceServices {

    final PackageManager packageManager;
    final ActivityManager activityManager;
    final TelephonyManager telephonyManager;
    final SensorManager sensorManager;
    final WifiManager wifiManager;
    final ConnectivityManager connectivityManager;

    /**
     * Lint's WifiManagerPotentialLeak check is silenced here. Each service handle is fetched once,
     * and the casts rely on getSystemService returning the manager type that matches each
     * constant.
     */
    @SuppressLint("WifiManagerPotentialLeak")
    DeviceServices(Context context) {
        this.packageManager = context.getPackageManager();
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    }
}
