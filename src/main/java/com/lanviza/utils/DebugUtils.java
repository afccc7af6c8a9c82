/*
 * Thin wrappers that pass every message to Log.d under the SDK's debug tag, plus a window flag
 * helper for its activities.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import com.lanviza.Config;

/**
 * The SDK's own debug trace, under Config.DEBUG_TAG, and screen helpers for its activities.
 */
public class DebugUtils {

    /**
     * Keeps the screen on while the activity is shown (a download or a form must not be cut by the
     * screen going dark).
     */
    public static void keepScreenOn(Activity activity) {
        // The flag lasts as long as the window; nothing here clears it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void log(String message) {
        Log.d(Config.DEBUG_TAG, message);
    }

    public static void log(String message, boolean value) {
        // Appends the flag after a space, e.g. "muted true".
        Log.d(Config.DEBUG_TAG, message + " " + value);
    }

    public static void log(String message, Throwable throwable) {
        Log.d(Config.DEBUG_TAG, message, throwable);
    }
}
