/*
 * Turns location fixes and satellite status updates into GPS events, and emits one only when
 * something has changed since the last emit. onLocationChanged, which is called from outside this
 * file, stores latitude, longitude and accuracy. On its first successful call it also registers a
 * satellite status listener that keeps a satellite count current. collect compares these live
 * fields with the last emitted snapshot, copies each changed field into the snapshot, and queues
 * an event holding all four snapshot values if any field differed. Live and snapshot fields both
 * start at zero, so no event is queued until some reading differs from zero.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class GpsLocationSensor extends BaseSensor {

    private static final String LAT = "lat";
    private static final String LONG = "long";
    private static final String ACCURACY = "accuracy";
    private static final String SAT_COUNT = "satCount";

    private LocationManager locationManager;
    /**
     * Passed back into getGpsStatus so each satellite update refills this status object rather
     * than starting from null.
     */
    private GpsStatus gpsStatus = null;

    private double latitude = 0.0;
    private double longitude = 0.0;
    private float accuracy = 0.0f;
    private int satCount = 0;

    private double lastLatitude = 0.0;
    private double lastLongitude = 0.0;
    private float lastAccuracy = 0.0f;
    private int lastSatCount = 0;

    /**
     * Keeps the listener from being registered more than once, since every location fix goes
     * through initializeGpsStatusListener.
     */
    private boolean gpsStatusListenerInitialized = false;

    public GpsLocationSensor(EventQueue queue, LocationManager locationManager) {
        super(queue);
        this.locationManager = locationManager;
    }

    private void initializeGpsStatusListener() {
        if (!gpsStatusListenerInitialized && locationManager != null) {
            locationManager.addGpsStatusListener(gpsStatusListener);
            gpsStatusListenerInitialized = true;
        }
    }


    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

        // Counts every satellite the status reports, used for the fix or not, by walking the
        // iterable, which exposes no size.
        private int countSatellites(Iterable<GpsSatellite> satellites) {

            int count = 0;
            for (GpsSatellite satellite : satellites) {
                count++;
            }
            return count;
        }

        @Override
        public void onGpsStatusChanged(int event) {
            try {
                // Only satellite status events change satCount; other status events such as start,
                // stop and first fix are ignored.
                if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                    gpsStatus = locationManager.getGpsStatus(gpsStatus);
                    satCount = countSatellites(gpsStatus.getSatellites());
                }
            } catch (Exception e) {
                // ignored
            }
        }
    };

    private boolean exceptionFloodProtection = false;

    public void onLocationChanged(Location location) {
        try {
            // save for collecting
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // A fix without accuracy records 0, which collect compares like any other value.
            accuracy = location.hasAccuracy() ? location.getAccuracy() : 0;

            initializeGpsStatusListener(); // lazy
        } catch (Exception e) {
            // Only the first failure is logged; later ones are dropped silently so a stream of bad
            // fixes cannot flood the log.
            if (!exceptionFloodProtection) {
                Log.e(Config.TAG, "Error in onLocationChange", e);
                exceptionFloodProtection = true;
            }
        }
    }

    @Override
    public void collect() {

        boolean updated = false;

        if (lastLatitude != latitude) {
            updated = true;
            lastLatitude = latitude;
        }

        if (lastLongitude != longitude) {
            updated = true;
            lastLongitude = longitude;
        }

        if (lastAccuracy != accuracy) {
            updated = true;
            lastAccuracy = accuracy;
        }

        if (lastSatCount != satCount) {
            updated = true;
            lastSatCount = satCount;
        }

        if (updated) {
            // NOTICE should always be a new instance
            Map<String, Object> values = new HashMap<String, Object>(4);
            values.put(LAT, lastLatitude);
            values.put(LONG, lastLongitude);
            // Accuracy and satellite count are widened to double, so all four values in the event
            // are doubles.
            values.put(ACCURACY, (double)lastAccuracy);
            values.put(SAT_COUNT, (double)lastSatCount);
            getEventQueue().add(new Event(Event.EVENT_TYPE_GPS, values));
        }
    }
}
