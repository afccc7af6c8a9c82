/*
 * Holds the queue it was last attached to and a flag for whether the state was sent.
 * sendInitialState acts only for that exact queue and only once, so a call that names another
 * queue is ignored. Foreground is judged from this process's importance as ActivityManager reports
 * it.
 */
package com.lanviza.features.monitors;

import android.app.ActivityManager;
import android.content.Context;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

/**
 * Tells a session whether the app was in the foreground (meta event 5) or in the background (meta
 * event 4) when recording started; later moves are queued by the engine as they happen. The state
 * is sent once per attachment: attach binds the monitor to a session's queue, reset unbinds it when
 * the session stops.
 */
public class AppLifecycleMonitor {

    private EventQueue queue;
    private boolean initialStateSent;

    /**
     * Rebinding, even to the same queue, clears the flag, so the state can be sent again.
     */
    public void attach(Context context, EventQueue queue) {
        this.queue = queue;
        this.initialStateSent = false;
    }

    public void sendInitialState(Context context, EventQueue queue) {
        // The queues are compared by identity, so a queue from an earlier session is ignored.
        if (queue != this.queue || initialStateSent) {
            return;
        }
        // Set before adding, so the event is never queued twice for one attachment.
        initialStateSent = true;
        queue.addMetaEvent(isInForeground(context) ? Event.META_TYPE_APP_IN_FOREGROUND : Event.META_TYPE_APP_IN_BACKGROUND);
    }

    public void reset() {
        queue = null;
        initialStateSent = false;
    }

    private static boolean isInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null && activityManager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                if (process.pid == android.os.Process.myPid()) {
                    // Lower importance values mean more important, so IMPORTANCE_FOREGROUND and
                    // IMPORTANCE_VISIBLE both count as foreground.
                    return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                }
            }
        }
        // The process is always listed for itself; unknown is taken as foreground, where sessions
        // start.
        return true;
    }
}
