/*
 * Maps each level to an android.util.Log priority. INFO is the only level, and EventReporter.log
 * uses it.
 */
package com.lanviza.events.constants;

import android.util.Log;

/**
 * Levels of the capture code's log lines.
 */
public enum EventConstants {
    I(Log.INFO);

    public final int priority;

    EventConstants(int priority) {
        this.priority = priority;
    }
}
