/*
 * Sensors can be added or cleared from any thread while a run is going, because the list copies on
 * write and each run iterates a snapshot. Muting pauses collection and can be undone, while
 * quitting is final and also cancels the timer task.
 */
package com.lanviza.features.monitors;

import com.lanviza.modules.sensors.scheduledSensors.BaseSensor;
import com.lanviza.util.lifecycle.Muteable;
import com.lanviza.util.lifecycle.Quittable;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scheduled on the session's timer once a second; each run calls collect() on every added sensor
 * unless muted. Once quit it collects no more, even when run directly.
 */
public class SensorScheduler extends TimerTask implements Muteable, Quittable {

    /**
     * Duplicates are kept, so a sensor added twice is collected twice per run.
     */
    private final List<BaseSensor> sensors = new CopyOnWriteArrayList<BaseSensor>();
    private volatile boolean muted = false;
    private volatile boolean quit = false;

    public void addSensor(BaseSensor sensor) {
        sensors.add(sensor);
    }

    public void removeAllSensors() {
        sensors.clear();
    }

    @Override
    public void run() {
        if (muted || quit) {
            return;
        }

        for (BaseSensor sensor : sensors) {
            sensor.collect();
        }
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
        // cancel stops future scheduled runs; a run already under way finishes.
        cancel();
    }
}
