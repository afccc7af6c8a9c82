/*
 * Reports how many bytes this app's uid received and sent between collects, minus overhead
 * registered through addOverheadRxTx, and queues an event only when either counter moved.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.net.TrafficStats;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class NetworkThroughputSensor extends BaseSensor {

    private long lastRx = -1;
    private long lastTx = -1;

    /**
     * Bytes still to be subtracted from coming deltas; overhead larger than a delta carries over
     * to later collects.
     */
    private long overheadRx = 0;
    private long overheadTx = 0;

    private int uid;

    public NetworkThroughputSensor(EventQueue queue) {
        super(queue);
        uid = android.os.Process.myUid();
        lastRx = TrafficStats.getUidRxBytes(uid);
        lastTx = TrafficStats.getUidTxBytes(uid);
    }

    public void addOverheadRxTx(long overheadRx, long overheadTx) {
        this.overheadRx += overheadRx;
        this.overheadTx += overheadTx;
    }

    @Override
    public void collect() {

        long currentRx = TrafficStats.getUidRxBytes(uid);
        long currentTx = TrafficStats.getUidTxBytes(uid);

        if (currentRx != lastRx || currentTx != lastTx) {
            // updated

            // calc deltas, never negative
            long rx = Math.max(currentRx - lastRx, 0);
            long tx = Math.max(currentTx - lastTx, 0);

            // Example: a delta of 100 with 150 overhead leaves rx at -50, so 0 is reported and 50
            // stays as overhead for the next collect.
            rx -= overheadRx;
            if (rx < 0) {
                overheadRx = -rx;
                rx = 0;
            } else {
                overheadRx = 0;
            }

            tx -= overheadTx;
            if (tx < 0) {
                overheadTx = -tx;
                tx = 0;
            } else {
                overheadTx = 0;
            }

            // NOTICE should always be a new instance
            Map<String, Object> values = new HashMap<String, Object>(2);
            values.put("rx", rx);
            values.put("tx", tx);
            getEventQueue().add(new Event(Event.EVENT_TYPE_NETWORK_THROUGHPUT, values));
        }

        // Updated even when no event is queued, so each delta covers only the time since the
        // previous collect.
        lastRx = currentRx;
        lastTx = currentTx;
    }
}
