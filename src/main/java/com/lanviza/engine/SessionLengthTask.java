/*
 * Renamed SessionLengthTimer that keeps its own copies of the constructor arguments, so that
 * resume can build an identical replacement. start schedules this task on the shared timer, and
 * resume replaces the task, so callers must switch to the task it returns.
 */
package com.lanviza.engine;

import com.lanviza.SessionStateListener;
import com.lanviza.config.Options;
import com.lanviza.queue.EventQueue;

import java.util.List;
import java.util.Timer;

/**
 * SessionEngine's name for {@link SessionLengthTimer}.
 */
class SessionLengthTask extends SessionLengthTimer {

    /**
     * Kept only so that resume can pass the same arguments to the new task.
     */
    private final EventQueue queue;
    private final Options options;
    private final Timer timer;
    private final List<SessionStateListener> listeners;
    private final Callback callback;

    SessionLengthTask(EventQueue queue, Options options, Timer timer, List<SessionStateListener> listeners, Callback callback) {
        super(queue, options, timer, listeners, callback);
        this.queue = queue;
        this.options = options;
        this.timer = timer;
        this.listeners = listeners;
        this.callback = callback;
    }

    void start() {
        schedule();
    }

    /**
     * As {@link SessionLengthTimer#restart()}: this task is spent and a fresh one, returned, is
     * scheduled on the same timer.
     */
    SessionLengthTask resume() {
        // The lock covers only this task's quit-and-replace; each call still creates and schedules
        // its own new task.
        synchronized (this) {
            quit();
            SessionLengthTask task = new SessionLengthTask(queue, options, timer, listeners, callback);
            // The new task is already scheduled, and this one is quit.
            task.start();
            return task;
        }
    }

    interface Callback extends SessionLengthCallback {
    }
}
