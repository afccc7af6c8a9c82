package com.lanviza.modules.sensors.scheduledSensors;

import com.lanviza.queue.EventQueue;

/**
 * The sensor base under the 002 names: one scheduler runs these and the 001 sensors alike.
 */
public abstract class SensorBase extends BaseSensor {

    protected SensorBase(EventQueue queue) {
        super(queue);
    }

    protected EventQueue getQueue() {
        return getEventQueue();
    }
}
