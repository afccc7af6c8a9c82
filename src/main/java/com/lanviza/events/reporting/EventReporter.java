/*
 * Implementers must handle onEvent. log has a default that writes to logcat under Config.TAG at
 * the level's priority.
 */
package com.lanviza.events.reporting;

import android.util.Log;

import com.lanviza.Config;

/**
 * Receives what happens during a capture: events, and log lines.
 */
public interface EventReporter {

    void onEvent(EventConstants eventName, String eventSubname);

    default void log(com.lanviza.events.constants.EventConstants level, String message) {
        Log.println(level.priority, Config.TAG, message);
    }
}
