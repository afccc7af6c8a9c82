/*
 * Reports the connected network's signal strength and name on each collect, and queues a Wi-Fi
 * event only when either differs from the last one reported.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class WifiSensor extends BaseSensor {

    private static final String RSSI = "rssi";
    private static final String SSID = "ssid";

    private WifiManager wifiManager;

    /**
     * The Integer.MAX_VALUE and null start values make the first successful collect report,
     * because ssid is never null when it is compared.
     */
    private int lastRssi = Integer.MAX_VALUE;
    private String lastSsid = null;

    public WifiSensor(EventQueue queue, WifiManager manager) {
        super(queue);
        wifiManager = manager;
    }

    @Override
    public void collect() {
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            int rssi = wifiInfo.getRssi();
            String ssid = wifiInfo.getSSID();

            if (ssid == null) {
                // A null name becomes empty, so equals can be called on it and the event never
                // carries null.
                ssid = "";
            }

            if (rssi != lastRssi || !ssid.equals(lastSsid)) {

                Map<String, Object> values = new HashMap<String, Object>(2);
                values.put(RSSI, rssi);
                values.put(SSID, ssid);
                getEventQueue().add(new Event(Event.EVENT_TYPE_WIFI, values));
                // Saved only after the event is queued, so a failure in add keeps the old values
                // and the next collect tries again.
                lastRssi = rssi;
                lastSsid = ssid;
            }

        } catch (Exception e) {
            // ignored
        }
    }
}
