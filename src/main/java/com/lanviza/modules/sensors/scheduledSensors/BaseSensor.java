/*
 * Holds the shared EventQueue for subclasses. collect is the one hook a scheduler calls, and
 * change detection lives in each subclass.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import com.lanviza.queue.EventQueue;

/**
 * A reading taken on the session's sensor tick: the scheduler calls collect() once a second, and
 * the sensor queues an event only when its reading changed.
 */
public abstract class BaseSensor {

    private final EventQueue eventQueue;

    protected BaseSensor(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    protected EventQueue getEventQueue() {
        return eventQueue;
    }

    public abstract void collect();
}
