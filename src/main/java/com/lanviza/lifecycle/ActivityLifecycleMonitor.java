/*
 * Adds started and stopped forwarding to Lifecycle. Each override lets Lifecycle handle the event
 * first, then calls the same hook on the listener, so the listener sees the event after
 * Lifecycle's own work. The listener is also kept here, typed as LifecycleListener, so these two
 * hooks can reach it.
 */
package com.lanviza.lifecycle;

import android.app.Activity;
import android.content.Context;

import com.lanviza.appState.Lifecycle;

/**
 * The engine's activity lifecycle callbacks: {@link Lifecycle}, which also tells its listener when
 * an activity starts or stops.
 */
public class ActivityLifecycleMonitor extends Lifecycle {

    private final LifecycleListener listener;

    public ActivityLifecycleMonitor(Context context, LifecycleListener listener) {
        super(context, listener);
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        listener.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        listener.onActivityStopped(activity);
    }
}
