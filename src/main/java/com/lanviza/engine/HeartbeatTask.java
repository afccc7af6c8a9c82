/*
 * Timer task that, on each run, adds a no-op event to the queue and flushes it, so every tick
 * causes a flush. Mute and quit only set flags that make run return early.
 */
package com.lanviza.engine;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.Muteable;
import com.lanviza.util.lifecycle.Quittable;

import java.util.TimerTask;

class HeartbeatTask
        extends TimerTask
        implements Muteable, Quittable {
    private boolean muted = false;
    private boolean stopped = false;
    private EventQueue queue;

    HeartbeatTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        if (this.muted || this.stopped) {
            return;
        }
        Event event = new Event(Event.EVENT_TYPE_NOP);
        queue.add(event);
        queue.flush();
    }

    @Override
    public void mute() {
        this.muted = true;
    }

    @Override
    public void unmute() {
        this.muted = false;
    }

    @Override
    public boolean isMuted() {
        return this.muted;
    }

    /**
     * Quit does not cancel the task; the timer keeps calling run, which returns at once.
     */
    @Override
    public void quit() {
        this.stopped = true;
    }
}
