package com.lanviza.modules.sensors.scheduledSensors;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class WifiSensor extends SensorBase {

    private static final String KEY_RSSI = "rssi";
    private static final String KEY_SSID = "ssid";

    private WifiManager wifiManager;
    private int lastRssi = Integer.MAX_VALUE;
    private String lastSsid = null;

    public WifiSensor(EventQueue queue, WifiManager wifiManager) {
        super(queue);
        this.wifiManager = wifiManager;
    }

    @Override
    public void collect() {
        try {
            WifiInfo info = wifiManager.getConnectionInfo();
            int rssi = info.getRssi();
            String ssid = info.getSSID();

            // A null SSID becomes "" so equals and the payload never see null.
            if (ssid == null)
                ssid = "";

            // With lastRssi at Integer.MAX_VALUE and lastSsid null, the first collect always
            // queues. Later ones queue only when the RSSI or SSID changed.
            if (rssi != lastRssi || !ssid.equals(lastSsid)) {
                Map<String, Object> data = new HashMap<String, Object>(2);
                data.put(KEY_RSSI, rssi);
                data.put(KEY_SSID, ssid);

                Event event = new Event(19, data);
                getQueue().add(event);

                lastRssi = rssi;
                lastSsid = ssid;
            }
        } catch (Throwable t) {
        }
    }
}
