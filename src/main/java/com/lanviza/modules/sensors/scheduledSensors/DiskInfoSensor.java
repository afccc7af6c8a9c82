/*
 * Passes the queue to DiskUsageSensor and adds nothing, so it behaves exactly like that class.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import com.lanviza.queue.EventQueue;

/**
 * The disk sensor under the name LanviZaImpl uses.
 */
public class DiskInfoSensor extends DiskUsageSensor {

    public DiskInfoSensor(EventQueue queue) {
        super(queue);
    }
}
