/*
 * Reports Wi-Fi and mobile connectivity from a ConnectivityManager passed in once through init.
 * Each check keeps its own timestamp and cached flag in static fields shared by every caller. It
 * queries the manager at most once per interval and otherwise returns the cached flag. Any
 * exception makes it return false.
 */
package com.lanviza.library.net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkStatus {

  private static ConnectivityManager connectivityManager = null;

  private static WifiManager wifiManager = null;

  /**
   * Zero timestamps make the first call to each check query the manager.
   */
  private static long lastWifiCheck = 0;

  private static long lastNetworkCheck = 0;

  private static boolean hasWifi = false;

  private static boolean hasMobileNetwork = false;

  /**
   * One-second refresh window, shared by the Wi-Fi and mobile checks.
   */
  private static final long WIFI_CHECK_INTERVAL = 1000;

  public static void init(ConnectivityManager connectivityManager, WifiManager wifiManager) {
    NetworkStatus.connectivityManager = connectivityManager;
    NetworkStatus.wifiManager = wifiManager;
  }

  public static boolean hasWifi() {
    try {
      long now = System.currentTimeMillis();
      if (now - lastWifiCheck >= WIFI_CHECK_INTERVAL) {
        // The timestamp is set before the query. If the query throws, for example before init has
        // run, calls within the next second return the old cached flag instead of retrying.
        lastWifiCheck = now;
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        hasWifi = (info != null && info.isConnected());
      }
      return hasWifi;
    } catch (Throwable e) {
      return false;
    }
  }

  public static boolean hasMobileNetwork() {
    try {
      long now = System.currentTimeMillis();
      if (now - lastNetworkCheck >= WIFI_CHECK_INTERVAL) {
        lastNetworkCheck = now;
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        hasMobileNetwork = (info != null && info.isConnected());
      }
      return hasMobileNetwork;
    } catch (Throwable e) {
      return false;
    }
  }

  public static WifiManager getWifiManager() {
    return wifiManager;
  }

  public static WifiManager current() {
    return wifiManager;
  }

  public static boolean isWifiConnected() {
    return hasWifi();
  }

  /**
   * Mobile is checked first, so when it is connected the Wi-Fi cache is not refreshed.
   */
  public static boolean hasInternetConnection() {
    return hasMobileNetwork() || hasWifi();
  }
}
