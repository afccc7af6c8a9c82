/*
 * Callback for uncaught exceptions, given the thread that threw and its throwable.
 */
package com.lanviza.crashhandler;

/**
 * Receives the app's uncaught exceptions from the crash handler.
 */
public interface CrashDelegate {

    void didCrash(Thread thread, Throwable throwable);
}
