/*
 * Timer task that checks, on each run, whether a newly built ConditionalEvent reports ready. The
 * first ready event is added to the queue, the queue is flushed, and the task quits. Muting only
 * skips runs, while quitting marks the task stopped and cancels it with its timer.
 */
package com.lanviza.engine;

import com.lanviza.events.ConditionalEvent;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.Muteable;
import com.lanviza.util.lifecycle.Quittable;

import java.util.TimerTask;

class ConditionalFlushTask
        extends TimerTask
        implements Muteable, Quittable {
    private final EventQueue queue;
    private boolean muted = false;
    private boolean stopped = false;

    ConditionalFlushTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        if (this.muted || this.stopped) {
            return;
        }
        ConditionalEvent event = new ConditionalEvent();
        if (event.isReady()) {
            queue.add(event);
            queue.flush();
            // Quitting here cancels the task, so the timer schedules no further runs after the
            // event is sent.
            quit();
        }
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

    @Override
    public void quit() {
        this.stopped = true;
        this.cancel();
    }
}
