package com.lanviza.utils;

public class ThreadUtils {

    /**
     * An interrupt ends the sleep early and leaves the flag cleared.
     */
    public static void safeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Ignore
        }
    }
}
