/*
 * Adds the string-form crash callback to CrashDelegate, so one object serves both the Java handler
 * and the native one set up by CrashHandler.install.
 */
package com.lanviza.features.crash;

import com.lanviza.crashhandler.CrashDelegate;

/**
 * The running engine's crash callbacks: an uncaught exception, and a crash given as its message and
 * stack trace text. NativeCrashHandler reports native crashes to the second by reflection, so the
 * delegate's own class must declare it.
 */
public interface CrashListener extends CrashDelegate {

    void didCrash(String message, String stackTrace);
}
