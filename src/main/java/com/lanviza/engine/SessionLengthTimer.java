/*
 * One-shot timer task that enforces the maximum session length from Options. schedule arms this
 * task on the shared Timer with the limit as its delay, and when it fires, run ends the session
 * unless quit has already marked it expired. restart retires the current task and arms a fresh
 * copy with the same queue, options, listeners and callback, since a TimerTask cannot be scheduled
 * twice.
 */
package com.lanviza.engine;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.SessionStateListener;
import com.lanviza.config.Options;
import com.lanviza.events.SessionLengthEvent;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.Quittable;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SessionLengthTimer extends TimerTask implements Quittable {
    private EventQueue queue;
    private Options options;
    private List<SessionStateListener> listeners;
    private Timer timer;
    private SessionLengthCallback sessionLengthCallback;
    private volatile boolean expired = false;

    public SessionLengthTimer(EventQueue queue, Options options, Timer timer, List<SessionStateListener> listeners, SessionLengthCallback callback) {
        this.queue = queue;
        this.options = options;
        this.listeners = listeners;
        this.timer = timer;
        this.sessionLengthCallback = callback;
    }

    /**
     * Marks the task expired, then tells each listener the limit in seconds (max / 1000, e.g.
     * 300000 ms gives 300). It queues a SessionLengthEvent only when asked and calls the callback
     * last.
     */
    private void handleLimitReached(boolean dispatchEvent) {
        expired = true;
        Log.v(Config.LOG_TAG, "Session is longer than limit of " +
                Math.floor(this.options.getMaxSessionLength()) + " miliseconds");
        for (SessionStateListener listener : listeners) {
            listener.onSessionLengthReached(options.getMaxSessionLength() / 1000);
        }
        if (dispatchEvent) {
            queue.add(new SessionLengthEvent(this.options.getMaxSessionLength() / 1000));
        }
        this.sessionLengthCallback.onLimitReached();
    }

    @Override
    public synchronized final void run() {
        if (expired) {
            return;
        }

        expire();
    }

    /**
     * Ends the session without queueing a SessionLengthEvent; listeners and the callback still
     * run.
     */
    public synchronized final void expireSilently() {
        handleLimitReached(false);
    }

    public synchronized final void expire() {
        handleLimitReached(true);
    }

    @Override
    public synchronized final void quit() {
        this.expired = true;
    }

    /**
     * Callers must keep the returned task. This one is quit, so it returns early if its original
     * schedule still fires.
     */
    public SessionLengthTimer restart() {
        synchronized (this) {
            quit();
            SessionLengthTimer timerTask = new SessionLengthTimer(queue, options, timer, listeners, sessionLengthCallback);
            timer.schedule(timerTask, options.getMaxSessionLength());
            return timerTask;
        }
    }

    public void schedule() {
        timer.schedule(this, options.getMaxSessionLength());
    }

    public interface SessionLengthCallback {
        void onLimitReached();
    }

}
