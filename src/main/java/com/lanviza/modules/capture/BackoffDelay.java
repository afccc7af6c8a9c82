package com.lanviza.modules.capture;

/**
 * Frame times above 150 ms double the delay, below 150 ms halve it, and exactly 150 ms leaves it
 * unchanged. Starting from 200: a frame of 300 gives 400, and a frame of 100 gives back 200. The
 * delay never goes below the initial value or above 32000.
 */
public class BackoffDelay {

    public static final long THRESHOLD_MS = 150L;
    public static final long MAX_DELAY_MS = 32000L;

    private final long minDelay;
    private long currentDelay;

    public BackoffDelay(long initialDelay) {
        this.minDelay = initialDelay;
        this.currentDelay = initialDelay;
    }

    public void adjust(long actualFrameTime) {
        int cmp = Long.compare(actualFrameTime, THRESHOLD_MS);
        if (cmp > 0) {
            // Above the threshold: double the delay, up to MAX_DELAY_MS
            currentDelay = Math.min(MAX_DELAY_MS, currentDelay * 2);
        } else if (cmp < 0) {
            // Below the threshold: halve the delay, but not below the initial delay
            currentDelay = Math.max(minDelay, currentDelay / 2);
        }
    }

    public long getCurrentDelay() {
        return currentDelay;
    }

}
