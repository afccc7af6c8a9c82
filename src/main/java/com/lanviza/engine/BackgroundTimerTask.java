/*
 * Timer task that ends a session after the app has stayed in the background too long. run queues
 * the stop event, stops the length timer, quits the session and cancels the timer that holds this
 * task. quit is the other path: it removes the pending stop without touching the session.
 */
package com.lanviza.engine;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ends the session once the app has stayed in background past the session's timeout: queues meta
 * event 17 (stopped in background) while the session is active, stops the length limit and quits
 * the session, then ends its own timer. The engine runs it at once when the app comes back too
 * late.
 */
class BackgroundTimerTask extends TimerTask {

    private final Session session;
    private final Timer timer;
    private final EventQueue eventQueue;
    private final SessionLengthTask sessionLengthTask;

    BackgroundTimerTask(Session session, Timer timer, EventQueue eventQueue, SessionLengthTask sessionLengthTask) {
        this.session = session;
        this.timer = timer;
        this.eventQueue = eventQueue;
        this.sessionLengthTask = sessionLengthTask;
    }

    @Override
    public void run() {
        // The event is queued only while the session is active, so a session that has already
        // ended gets none.
        if (session.isActive()) {
            eventQueue.addMetaEvent(Event.META_TYPE_SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND);
        }
        // Null when no length timer was created; only the session is quit then.
        if (sessionLengthTask != null) {
            sessionLengthTask.quit();
        }
        session.quit();
        // Cancels the whole Timer, so any other task scheduled on it stops as well.
        timer.cancel();
    }

    /**
     * The app came back in time: the stop is no longer scheduled. run() still stops the session
     * when the engine calls it.
     */
    void quit() {
        // Cancelling the Timer as well ends its thread and drops anything else scheduled on it.
        cancel();
        timer.cancel();
    }
}
