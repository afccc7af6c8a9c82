/*
 * Timer task that samples main-thread responsiveness through MainThreadPing. Each run converts the
 * ping's wait into whole seconds and queues an event only when that number differs from the last
 * one queued. mute and quit are called from outside the timer thread; the flags they set make
 * later runs return at once.
 */
package com.lanviza.engine;

import android.os.SystemClock;

import com.lanviza.events.Event;
import com.lanviza.modules.sensors.scheduledSensors.MainThreadPing;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.Muteable;
import com.lanviza.util.lifecycle.Quittable;

import java.util.Collections;
import java.util.TimerTask;

/**
 * The extra sensor: the main thread's responsiveness. Each run posts a ping to the main thread
 * unless the last one is still waiting; the reading is how many whole seconds the waiting ping has
 * waited (0 once answered), queued as event type 20 whenever it changed. Muted or quit, it reads
 * nothing.
 */
class AdditionalSensorTask extends TimerTask implements Muteable, Quittable {

    private static final String DELAY = "delay";

    private final EventQueue queue;
    private final MainThreadPing ping = new MainThreadPing();
    /**
     * Volatile because other threads set these while the timer thread reads them in run.
     */
    private volatile boolean muted = false;
    private volatile boolean quit = false;
    /**
     * Starts at -1, which no real reading can equal, so the first run always queues an event.
     */
    private long lastDelay = -1;

    AdditionalSensorTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        if (muted || quit) {
            return;
        }

        long waited = ping.check(SystemClock.uptimeMillis());
        // A negative wait means no ping is waiting and reads as 0; otherwise the milliseconds are
        // truncated to seconds, so 2500 ms gives 2.
        long delay = waited < 0 ? 0 : waited / 1000;
        // Only changes are queued: a main thread that stays responsive produces a single 0 event.
        if (delay != lastDelay) {
            lastDelay = delay;
            queue.add(new Event(Event.EVENT_TYPE_RESPONSIVENESS, Collections.singletonMap(DELAY, delay)));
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
        // cancel stops future runs, and the flag makes a run that starts anyway return without
        // reading.
        quit = true;
        cancel();
    }
}
