/*
 * Small helpers for sleeping without a checked exception and for detecting the main thread.
 */
package com.lanviza.utils;

import android.os.Looper;

public class ThreadUtils {

    /**
     * An interrupt ends the sleep early, and the interrupted status, which the exception clears,
     * stays cleared. A negative value makes Thread.sleep throw IllegalArgumentException, which is
     * not caught.
     */
    public static void safeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Ignore
        }
    }

    /**
     * A thread without a Looper gets null from myLooper(), so it returns false.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
