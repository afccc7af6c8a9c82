/*
 * Maps the device state to one of three meta types on each collect, checking Wi-Fi before mobile,
 * and queues the type only when it differs from the previous reading.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

/**
 * Queues meta event 12 (Wi-Fi), 13 (mobile) or 14 (no connection) whenever the device's connection
 * type changed, the first reading included.
 */
public class NetworkStateSensor extends BaseSensor {

    private final ConnectivityManager connectivityManager;
    /**
     * -1 before any reading; the first successful reading is compared with it.
     */
    private int lastType = -1;

    public NetworkStateSensor(EventQueue queue, ConnectivityManager connectivityManager) {
        super(queue);
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void collect() {
        int type;
        try {
            // Wi-Fi is tested first, so a device connected to both networks reports the Wi-Fi
            // type.
            type = isConnected(ConnectivityManager.TYPE_WIFI) ? Event.META_TYPE_WIFI_CONNECTION
                    : isConnected(ConnectivityManager.TYPE_MOBILE) ? Event.META_TYPE_MOBILE_CONNECTION
                    : Event.META_TYPE_NO_CONNECTION;
        } catch (Exception e) {
            // without ACCESS_NETWORK_STATE the type cannot be read
            return;
        }

        // A failed read returned above without touching lastType, so the next good reading is
        // compared with the last good one.
        if (type != lastType) {
            lastType = type;
            getEventQueue().addMetaEvent(type);
        }
    }

    private boolean isConnected(int networkType) {
        NetworkInfo info = connectivityManager.getNetworkInfo(networkType);
        // A null NetworkInfo, returned for a type the device does not support, counts as not
        // connected.
        return info != null && info.isConnected();
    }
}
