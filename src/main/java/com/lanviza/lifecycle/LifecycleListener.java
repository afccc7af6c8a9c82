/*
 * Renames the three LifecycleCallbacks hooks to this class's own onAppBackground, onAppForeground
 * and onScreenChanged. It also adds the started and stopped hooks that ActivityLifecycleMonitor
 * calls. A subclass that overrides a LifecycleCallbacks method without calling super loses the
 * matching renamed hook.
 */
package com.lanviza.lifecycle;

import android.app.Activity;
import android.content.Context;

import com.lanviza.appState.LifecycleCallbacks;

/**
 * Hears the app's activity lifecycle from {@link ActivityLifecycleMonitor}. Each hook is empty.
 */
public abstract class LifecycleListener extends LifecycleCallbacks {

    public void onAppBackground() {
    }

    public void onAppForeground(Context context) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onScreenChanged(String screenName) {
    }

    @Override
    public void appMovedToBackground() {
        onAppBackground();
    }

    @Override
    public void appMovedToForeground(Context context) {
        onAppForeground(context);
    }

    @Override
    public void onActivityChanged(String activityName) {
        onScreenChanged(activityName);
    }
}
