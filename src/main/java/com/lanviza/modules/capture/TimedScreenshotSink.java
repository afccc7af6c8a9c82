package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.lanviza.events.CaptureSession;
import com.lanviza.events.reporting.EventConstants;
import com.lanviza.events.reporting.EventReporter;
import com.lanviza.util.views.CapturedScreenshot;
import com.lanviza.utils.ViewNode;
import com.lanviza.util.views.ViewRect;

import java.util.List;
import java.util.Set;

/**
 * A simple 'wrapper' implementation of {@link ScreenshotSink} that uses a {@link ScreenshotCallback}.
 */
public class TimedScreenshotSink implements ScreenshotSink {

    /**
     * One capture gets 3000 ms before the callback receives null.
     */
    private static final int CAPTURE_TIMEOUT_MS = 3000; // 3 seconds timeout to wait for a screenshot to be captured

    private final ScreenshotCallback callback;
    private final SessionProvider provider;
    private final EventReporter eventReporter;
    /**
     * Bound to the main looper, so the timeout runnable always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable pendingRunnable;
    /**
     * The callback gets exactly one result: the first of capture, bitmap, failure or timeout.
     * Later arrivals are ignored but still run the pending runnable.
     */
    private boolean finished = false;

    public TimedScreenshotSink(
            SessionProvider provider,
            EventReporter eventReporter,
            ScreenshotCallback callback
    ) {
        this.callback = callback;
        this.eventReporter = eventReporter;
        this.provider = provider;
    }

    @Override
    public CaptureSession getSession() {
        // A new CaptureSession is built on every call from the provider's current data.
        return new CaptureSession(provider.getSessionData());
    }

    @Override
    public void onEvent(EventConstants eventName, String eventSubname) {
        this.eventReporter.onEvent(eventName, eventSubname);
    }

    /**
     * Schedules a timeout of CAPTURE_TIMEOUT_MS. If no screenshot was delivered by then,
     * the callback is called with null and the pending runnable is executed.
     */
    public void scheduleTimeout(final DelayListener listener) {
        // The timeout is never cancelled. If a result came first, it only runs whatever runnable
        // is pending by then.
        handler.postDelayed(new Runnable() {
            public void run() {
                synchronized (TimedScreenshotSink.this) {
                    if (!finished) {
                        if (listener != null) {
                            // Reports the full timeout as the delay.
                            listener.onDelayChanged(CAPTURE_TIMEOUT_MS);
                        }
                        if (callback != null) {
                            callback.onScreenshot(null);
                        }
                        finished = true;
                    }
                    runPending();
                }
            }
        }, CAPTURE_TIMEOUT_MS);
    }

    /**
     * Runs the runnable at most once and then clears it. It runs while this sink's lock is held.
     */
    private void runPending() {
        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }

    @Override
    public synchronized void onCaptured(Bitmap bitmap, ViewNode viewTree, Set<String> viewTreeWindows, List<ViewRect> viewRects, long startTime) {
        if (!finished) {
            if (callback != null) {
                if (bitmap != null) {
                    Bitmap copy = Bitmap.createBitmap(bitmap);
                    callback.onScreenshot(new CapturedScreenshot(copy, viewTree));
                } else {
                    callback.onScreenshot(null);
                }
            }
            finished = true;
        }
        runPending();
    }

    @Override
    public synchronized void onFailed(CaptureFailure failure, long startTimestamp) {
        if (!finished) {
            if (callback != null) {
                callback.onScreenshot(null);
            }
            finished = true;
        }
        runPending();
    }

    @Override
    public synchronized void onCapturedBitmap(Bitmap bitmap, long startTimestamp) {
        if (!finished) {
            if (callback != null) {
                if (bitmap != null) {
                    Bitmap copy = Bitmap.createBitmap(bitmap);
                    callback.onScreenshot(new CapturedScreenshot(copy, null));
                } else {
                    callback.onScreenshot(null);
                }
            }
            finished = true;
        }
        runPending();
    }

    /**
     * A runnable set after the sink has finished waits for the next result or timeout to run it.
     * One set while the previous one runs waits for it to end, so it is not cleared with it.
     */
    public synchronized void setPendingRunnable(Runnable runnable) {
        pendingRunnable = runnable;
    }
}
