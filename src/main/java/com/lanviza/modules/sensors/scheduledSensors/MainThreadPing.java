/*
 * A one-slot probe: check posts the ping when the previous one has run, and otherwise reports how
 * old the pending one is.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.os.Handler;
import android.os.Looper;

/**
 * Measures whether the main thread answers: a ping is posted to it, and until it runs, the time it
 * has waited tells how long the main thread has been busy.
 */
public class MainThreadPing {

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Starts true, so the first check posts a ping and returns -1. check sets it false and the
     * ping sets it true again on the main thread, which is why it is volatile.
     */
    private volatile boolean answered = true;
    private long askedAt;

    private final Runnable ping = new Runnable() {
        @Override
        public void run() {
            answered = true;
        }
    };

    /**
     * @param now SystemClock.uptimeMillis()
     * @return how many ms the waiting ping has waited; or -1 when the last one was answered, in
     * which case a new ping is posted
     */
    public long check(long now) {
        if (answered) {
            answered = false;
            askedAt = now;
            mainThread.post(ping);
            return -1;
        }
        // For example, posted at uptime 10,000 and checked at 15,200: this returns 5,200 and posts
        // nothing new.
        return now - askedAt;
    }
}
