/*
 * Polls MainThreadPing on each collect and turns a long-unanswered ping into a single
 * not-responding meta event. The reported flag ties the two together: it is set when an event is
 * queued and cleared only when a ping is seen answered, so a stall lasting many ticks yields one
 * event. The crash check comes from AnrSensorStateProvider, which the second constructor builds
 * from AppStateProvider.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.os.SystemClock;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

/**
 * Main-thread watchdog. Each collect posts a ping to the main thread unless the last one is still
 * waiting; once a ping has waited ANR_MILLIS, the stall is queued as meta event 7, once per stall,
 * with the session time (s) at which the main thread stopped answering. A crashed app's stall is
 * its crash, so it is not reported.
 */
public class AnrSensor extends BaseSensor {

    public interface AnrSensorStateProvider {
        boolean hasAppCrashed();

        long getSessionStartTime();
    }

    /** The wait after which Android itself reports an app as not responding. */
    private static final long ANR_MILLIS = 5000;

    private static final String TIME = "time";

    private final AnrSensorStateProvider stateProvider;
    private final MainThreadPing ping = new MainThreadPing();
    /**
     * True from the report until the next collect that finds the ping answered.
     */
    private boolean reported;

    public AnrSensor(EventQueue queue, AnrSensorStateProvider stateProvider) {
        super(queue);
        this.stateProvider = stateProvider;
    }

    public AnrSensor(EventQueue queue, final AppStateProvider appState) {
        this(queue, new AnrSensorStateProvider() {
            @Override
            public boolean hasAppCrashed() {
                return appState.hasAppCrashed();
            }

            @Override
            public long getSessionStartTime() {
                return appState.getSessionStartTime();
            }
        });
    }

    @Override
    public void collect() {
        long waited = ping.check(SystemClock.uptimeMillis());
        if (waited < 0) {
            // An answered ping ends any stall, so the next stall can be reported again.
            reported = false;
        } else if (!reported && waited >= ANR_MILLIS && !stateProvider.hasAppCrashed()) {
            reported = true;
            // waited is an uptime interval, subtracted from the wall-clock now to estimate when
            // the ping was posted. For example, now 1,020,000 ms, waited 5,000 and session start
            // 1,000,000 give (1,015,000 − 1,000,000) / 1000 = 15.0 s.
            long stalledSince = System.currentTimeMillis() - waited;
            getEventQueue().addMetaEvent(Event.META_TYPE_APP_NOT_RESPONDING, TIME,
                    (stalledSince - stateProvider.getSessionStartTime()) / 1000.0);
        }
    }
}
