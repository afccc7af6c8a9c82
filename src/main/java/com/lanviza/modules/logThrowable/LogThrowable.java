/*
 * Reports throwables handed in by the developer, as objects or as ready-made strings, as
 * caught-exception meta events on the session's event queue. Both overloads share one counter,
 * which onStartNewSession resets, so at most five such events are sent per session.
 */
package com.lanviza.modules.logThrowable;

import android.content.Context;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.events.Event;
import com.lanviza.library.json.JSONObject;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.StackTraceUtils;

public class LogThrowable extends LifecycleCallbacks {
    /**
     * Per-session cap, checked before each event is added.
     */
    static final int MAX_LOG_THROWABLE = 5;
    private static final String SOURCE_TYPE_LOGS = "logs";
    private static final String SOURCE_TYPE_DEVELOPER = "developer";
    private final AppStateProvider stateProvider;
    private int count = 0;

    public LogThrowable(AppStateProvider appStateProvider) {
        this.stateProvider = appStateProvider;
    }

    @Override
    public void onStartNewSession(Context context) {
        count = 0;
    }

    @Override
    public void onLogThrowable(Throwable throwable) {
        log(throwable);
    }

    @Override
    public void onLogThrowable(String throwableAsString) {
        log(throwableAsString);
    }

    private void log(Throwable throwable) {
        if (count < MAX_LOG_THROWABLE) {
            EventQueue eventQueue = stateProvider.getEventQueue();
            // With no event queue the throwable is dropped without using up the quota.
            if (eventQueue != null) {
                JSONObject data = new JSONObject();
                // Stored as the single string StackTraceUtils builds from the throwable, under the
                // same keys as the string overload, so both produce the same event shape.
                data.put("throwable", StackTraceUtils.flattenStackTrace(throwable));

                data.put("source", SOURCE_TYPE_DEVELOPER);
                eventQueue.addMetaEvent(Event.META_TYPE_CAUGHT_EXCEPTION, "data", data);

                ++count;
            }
        }
    }

    private void log(String throwableAsString) {
        if (count < MAX_LOG_THROWABLE) {
            EventQueue eventQueue = stateProvider.getEventQueue();
            if (eventQueue != null) {
                JSONObject data = new JSONObject();
                data.put("throwable", throwableAsString);

                data.put("source", SOURCE_TYPE_DEVELOPER);
                eventQueue.addMetaEvent(Event.META_TYPE_CAUGHT_EXCEPTION, "data", data);

                ++count;
            }
        }
    }
}
