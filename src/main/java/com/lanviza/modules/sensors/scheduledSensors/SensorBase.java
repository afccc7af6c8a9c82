/*
 * Only renames access to the queue: getQueue returns the same EventQueue as getEventQueue, and
 * subclasses still implement collect.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import com.lanviza.queue.EventQueue;

/**
 * {@link BaseSensor} with its queue as getQueue(): one scheduler runs these and the other
 * sensors alike.
 */
public abstract class SensorBase extends BaseSensor {

    protected SensorBase(EventQueue queue) {
        super(queue);
    }

    protected EventQueue getQueue() {
        return getEventQueue();
    }
}
