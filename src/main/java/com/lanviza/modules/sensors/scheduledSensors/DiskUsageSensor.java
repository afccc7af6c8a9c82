/*
 * Reads the data partition through StatFs on each collect and queues a free/total pair only when
 * either value changed since the previous successful reading.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.os.Environment;
import android.os.StatFs;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Queues event type 21 with the free and total bytes of the app's data partition whenever either
 * changed.
 */
public class DiskUsageSensor extends BaseSensor {

    private static final String FREE = "free";
    private static final String TOTAL = "total";

    /**
     * -1 is never a real byte count, so the first successful reading is always queued.
     */
    private long lastFree = -1;
    private long lastTotal = -1;

    public DiskUsageSensor(EventQueue queue) {
        super(queue);
    }

    @Override
    public void collect() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            // getAvailableBytes counts the space usable by the app, which can be less than the
            // partition's free space.
            long free = statFs.getAvailableBytes();
            long total = statFs.getTotalBytes();
            if (free == lastFree && total == lastTotal) {
                return;
            }
            // Updated only after a successful read, so after a failure the next good reading is
            // compared with the one before the failure.
            lastFree = free;
            lastTotal = total;

            Map<String, Object> values = new HashMap<String, Object>(2);
            values.put(FREE, free);
            values.put(TOTAL, total);
            getEventQueue().add(new Event(Event.EVENT_TYPE_DISK_INFO, values));
        } catch (Exception e) {
            // an unreadable partition reports nothing
        }
    }
}
