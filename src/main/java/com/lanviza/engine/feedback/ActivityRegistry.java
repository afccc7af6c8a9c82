/*
 * Keeps a weak reference to the front activity, so the registry never keeps a finished activity
 * alive. Both methods are synchronized because resume and pause can come from different callers.
 */
package com.lanviza.engine.feedback;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The activity in front, held weakly: set when it resumes, cleared when it pauses.
 */
public class ActivityRegistry {

    private WeakReference<Activity> resumed = new WeakReference<>(null);

    public synchronized void onActivityResumed(Activity activity) {
        resumed = new WeakReference<>(activity);
    }

    public synchronized void onActivityPaused(Activity activity) {
        // Compares identity, so a late pause from the previous activity does not clear the one
        // that has just resumed.
        if (resumed.get() == activity) {
            resumed.clear();
        }
    }
}
