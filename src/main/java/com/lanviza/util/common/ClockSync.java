/*
 * Keeps the last raw microsecond value and a repeat count across calls, both guarded by the
 * instance lock; reset clears them so the next stamp counts as new.
 */
package com.lanviza.util.common;

/**
 * Turns wall-clock milliseconds into seconds since the session started. Events stamped in the same
 * millisecond are spread one microsecond apart, so their order survives: with a start of 1000, two
 * events at 1500 get 0.5 and 0.500001.
 */
public class ClockSync {
    private long lastMicros = Long.MIN_VALUE;
    private int repeats = 0;

    public synchronized void reset() {
        lastMicros = Long.MIN_VALUE;
        repeats = 0;
    }

    public synchronized double toSessionSeconds(long timeMillis, long sessionStartMillis) {
        // Milliseconds since the start, scaled to microseconds; e.g. 1500 - 1000 gives 500000.
        long micros = 1000 * (timeMillis - sessionStartMillis);
        // Compares only with the raw value of the previous call: a third event at 1500 gets +2
        // (0.500002), while any other millisecond resets the count to zero.
        if (micros == lastMicros) {
            repeats++;
            micros += repeats;
        } else {
            repeats = 0;
            lastMicros = micros;
        }
        return micros / 1000000.0d;
    }

    public double getEventTime(long timeMillis, long sessionStartMillis) {
        return toSessionSeconds(timeMillis, sessionStartMillis);
    }
}
