/*
 * Lets a session ask whether the previous one crashed. onCrash writes the time, and
 * onStartNewSession moves it from the preferences into memory and clears it, so each crash is
 * taken by one session only. Before any session starts, lookups read the preferences directly.
 */
package com.lanviza.features.crash;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.modules.capture.BitmapAndViewNode;

/**
 * Remembers across runs whether the last session crashed, and when: a crash is kept in the
 * preferences until the next session starts, which takes it as the last session's.
 */
public class CrashState extends LifecycleCallbacks {

    private static final String CRASH_TIME = "crashTime";

    /** The last session's crash time once a session has started in this run, else null. */
    private Long lastCrashTime;

    @Override
    public void onCrash(Context context, BitmapAndViewNode screen) {
        // commit, not apply: the app is about to end.
        preferences(context).edit().putLong(CRASH_TIME, System.currentTimeMillis()).commit();
    }

    @Override
    public void onStartNewSession(Context context) {
        SharedPreferences preferences = preferences(context);
        // Reads 0 when no crash was stored, which didLastSessionCrash treats as no crash.
        lastCrashTime = preferences.getLong(CRASH_TIME, 0L);
        // Cleared at once, so a later start, in this run or the next, does not take the same crash
        // again.
        preferences.edit().remove(CRASH_TIME).commit();
    }

    public boolean didLastSessionCrash(Context context) {
        return getLastCrashTime(context) > 0;
    }

    /**
     * @return when the last session crashed (ms since the epoch), or 0 when it did not
     */
    public long getLastCrashTime(Context context) {
        // Before the first session start of this run, the stored value is read, so a pending crash
        // is visible before it is taken.
        return lastCrashTime != null ? lastCrashTime : preferences(context).getLong(CRASH_TIME, 0L);
    }

    private static SharedPreferences preferences(Context context) {
        // Going through the application context gives the same preferences file whatever context
        // is passed.
        return context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
    }
}
