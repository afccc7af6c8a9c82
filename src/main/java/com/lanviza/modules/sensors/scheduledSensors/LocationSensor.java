/*
 * Push-driven: locations arrive through onLocation rather than through a listener registration.
 * The two volatile flags gate that path; muted can be toggled, while quit is never cleared.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.location.Location;

import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.Muteable;
import com.lanviza.util.lifecycle.Quittable;

/**
 * The GPS sensor fed by the app (SessionEngine.updateLocation) instead of a LocationManager, so no
 * satellite listener is added: each location is taken and queued at once as event type 6 when it
 * changed, unless the session is muted or the sensor has quit.
 */
public class LocationSensor extends GpsLocationSensor implements Muteable, Quittable {

    /**
     * volatile, so a change made on another thread is seen by the next onLocation.
     */
    private volatile boolean muted = false;
    private volatile boolean quit = false;

    public LocationSensor(EventQueue queue) {
        super(queue, null);
    }

    public void onLocation(Location location) {
        if (muted || quit) {
            return;
        }
        // The location reaches the parent first, so the collect that follows works on it at once
        // rather than on the next tick.
        onLocationChanged(location);
        collect();
    }

    @Override
    public void mute() {
        muted = true;
    }

    @Override
    public void unmute() {
        muted = false;
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void quit() {
        quit = true;
    }
}
