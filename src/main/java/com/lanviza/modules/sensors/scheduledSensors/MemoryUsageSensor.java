/*
 * Reports this process's memory use. Each collect reads total PSS, shared dirty and private dirty
 * for the process's own pid, and queues a memory event only when one of the three has changed. Any
 * failure is swallowed, including a result array with no entry, so that collect produces no event.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.os.Build;
import android.os.Debug;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

public class MemoryUsageSensor extends BaseSensor {

    private static final String PSS = "pss";
    private static final String SHARED = "shared";
    private static final String PRIVATE = "private";

    private ActivityManager activityManager;
    private int[] pids;

    /**
     * The -1 start values differ from any real memory size, so the first successful reading is
     * reported.
     */
    private int lastPss = -1;
    private int lastShared = -1;
    private int lastPrivate = -1;

    public MemoryUsageSensor(EventQueue queue, ActivityManager activityManager) {
        super(queue);
        this.activityManager = activityManager;
        // getProcessMemoryInfo takes an array of pids and returns one entry per pid; only this
        // process is queried, so index 0 is its entry.
        this.pids = new int[1];
        this.pids[0] = android.os.Process.myPid();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void collect() {
        try {
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(this.pids);

            if (lastPss != memoryInfoArray[0].getTotalPss() ||
                    lastShared != memoryInfoArray[0].getTotalSharedDirty() ||
                    lastPrivate != memoryInfoArray[0].getTotalPrivateDirty()) {

                // updated
                lastPss = memoryInfoArray[0].getTotalPss();
                lastShared = memoryInfoArray[0].getTotalSharedDirty();
                lastPrivate = memoryInfoArray[0].getTotalPrivateDirty();

            } else {
                return;
            }

            // NOTICE should always be a new instance
            Map<String, Object> values = new HashMap<String, Object>(4);
            values.put(PSS, lastPss);
            values.put(SHARED, lastShared);
            values.put(PRIVATE, lastPrivate);

            getEventQueue().add(new Event(Event.EVENT_TYPE_MEMORYINFO, values));


        } catch (Throwable ignored) {

        }
    }
}
