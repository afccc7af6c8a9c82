/*
 * Adds nothing to NetworkStateSensor: the constructor passes the queue and ConnectivityManager
 * straight through, so all behaviour is the parent's.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.net.ConnectivityManager;

import com.lanviza.queue.EventQueue;

/**
 * The connection-type sensor under the name LanviZaImpl uses.
 */
public class ConnectionTypeSensor extends NetworkStateSensor {

    public ConnectionTypeSensor(EventQueue queue, ConnectivityManager connectivityManager) {
        super(queue, connectivityManager);
    }
}
