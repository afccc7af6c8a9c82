/*
 * Keeps one Handler as the process-wide default at a time, tracked in static fields guarded by the
 * class lock. A second static pair, the listener and the crash location, serves the native side.
 * The two install overloads build on each other: the CrashListener one first runs the Java
 * install, then tries to load and start the native handler, and remembers the listener only if
 * that works. setCrashLocation and uninstall then use the remembered listener to restart or stop
 * the native side.
 */
package com.lanviza.features.crash;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.crashhandler.CrashDelegate;
import com.lanviza.modules.crash.NativeCrashHandler;

/**
 * The app's default uncaught-exception handler while crash reporting is on: it marks the crash,
 * hands it to the delegate, then to the handler that was there before. Installing again changes
 * only the delegate, so the handler never wraps itself. The running engine's install also hands
 * the engine to {@link NativeCrashHandler} when the native library loads, so native crashes reach
 * its didCrash(String, String).
 */
public class CrashHandler {

    /**
     * Volatile because it is set on the crashing thread and read from any other. Once true, it
     * stays true for the life of the process.
     */
    private static volatile boolean crashed;
    /**
     * The handler this class last installed, or null after uninstall. Another handler may have
     * replaced it as the default since then.
     */
    private static Handler installed;
    private static CrashListener nativeListener;
    /**
     * The path the native side was last given. setCrashLocation compares against it to skip a
     * needless restart.
     */
    private static String crashLocation;

    public static boolean hasAppCrashed() {
        return crashed;
    }

    public static synchronized void install(CrashDelegate delegate) {
        if (installed != null && Thread.getDefaultUncaughtExceptionHandler() == installed) {
            installed.delegate = delegate;
            return;
        }
        // Another handler took the top place and may chain to the one left inside it: that one
        // only passes crashes on from now, so each crash reaches the delegate once.
        if (installed != null) {
            installed.delegate = null;
        }
        // Wraps whatever is current, which may be another handler that itself wraps an older one
        // of ours.
        installed = new Handler(delegate, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    /**
     * @param crashPath where this run's crash reports go (CrashPaths), handed to the native side
     */
    public static synchronized void install(CrashListener listener, String crashPath) {
        install(listener);
        // Recorded before loading, so it is set even when the native setup fails.
        crashLocation = crashPath;
        try {
            NativeCrashHandler.loadNativeLibrary();
            NativeCrashHandler.logInitializationResult(NativeCrashHandler.initializeCrashHandler(listener, crashPath));
            // Set only when loading and starting threw nothing; otherwise setCrashLocation and
            // uninstall leave the native side alone.
            nativeListener = listener;
        } catch (Throwable e) {
            // The app ships no native library: only Java crashes are reported.
            Log.d(Config.TAG, "No native crash handler: " + e);
        }
    }

    /**
     * Points the native side at the started session's crash location.
     */
    public static synchronized void setCrashLocation(String path, String token) {
        // There is nothing to restart without a native listener, and an unchanged path needs no
        // restart. The path must not be null.
        if (nativeListener != null && !path.equals(crashLocation)) {
            NativeCrashHandler.deinitializeCrashHandler();
            NativeCrashHandler.logInitializationResult(NativeCrashHandler.initializeCrashHandler(nativeListener, path));
        }
        // Stored even without a native listener, so the next comparison sees the current path.
        crashLocation = path;
    }

    public static synchronized void uninstall() {
        if (installed != null) {
            if (Thread.getDefaultUncaughtExceptionHandler() == installed) {
                // The wrapped handler is put back only while ours is still on top. Otherwise ours
                // stays inside another handler's chain and is only silenced.
                Thread.setDefaultUncaughtExceptionHandler(installed.previous);
            } else {
                installed.delegate = null;
            }
            installed = null;
        }
        if (nativeListener != null) {
            NativeCrashHandler.deinitializeCrashHandler();
            nativeListener = null;
        }
    }

    private static class Handler implements Thread.UncaughtExceptionHandler {
        private volatile CrashDelegate delegate;
        private final Thread.UncaughtExceptionHandler previous;

        Handler(CrashDelegate delegate, Thread.UncaughtExceptionHandler previous) {
            this.delegate = delegate;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            // Set first, so hasAppCrashed is true even when the delegate fails.
            crashed = true;
            // Read once into a local, because install or uninstall on another thread can swap the
            // field or set it to null meanwhile.
            CrashDelegate delegate = this.delegate;
            if (delegate != null) {
                // Any failure of the delegate is caught, so the crash still reaches the previous
                // handler.
                try {
                    delegate.didCrash(thread, error);
                } catch (Throwable e) {
                    Log.e(Config.TAG, "Could not report the crash", e);
                }
            }
            // A null previous means there was no handler before ours, and the crash ends here.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }
}
