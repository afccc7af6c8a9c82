/*
 * Renames two BackoffDelay methods. updateInterval feeds the time the last screenshot took into
 * adjust, and getInterval reads the current delay.
 */
package com.lanviza.modules.capture;

/**
 * The older screenshot task's name for {@link BackoffDelay}: the interval between captures, which
 * grows while captures are slow.
 */
public class AdaptiveInterval extends BackoffDelay {

    public AdaptiveInterval(long initialInterval) {
        super(initialInterval);
    }

    public void updateInterval(long timeTookToScreenshot) {
        adjust(timeTookToScreenshot);
    }

    public long getInterval() {
        return getCurrentDelay();
    }
}
