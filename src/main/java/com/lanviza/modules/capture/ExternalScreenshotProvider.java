/*
 * Hands screenshot capture to an external engine through a Runnable and times how long the bitmap
 * takes to come back. It serves two paths. On the first, takeScreenshot is followed by
 * consumeExternalScreenshot, which reports to a ScreenCaptureListener. On the second,
 * onViewsCaptured is followed by onBitmapReady, which marks the capture session as external, ends
 * it and reports to a ScreenshotSink. Each path falls back to its own delegate only when the
 * Runnable throws, and the start time set by the first call is what the second call measures
 * against.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;
import com.lanviza.Consumer;
import com.lanviza.events.CaptureMode;
import com.lanviza.events.CaptureSession;

public class ExternalScreenshotProvider implements ViewSnapshotListener, ScreenshotProvider {

    private final ViewSnapshotListener fallback;
    private final ScreenshotSink sink;
    private final Runnable captureTask;
    private long startTime;
    private CaptureMode captureMode;
    private final ScreenshotProvider fallbackProvider;
    private final ScreenCaptureListener screenCaptureListener;

    /**
     * Sets up the onViewsCaptured/onBitmapReady path and leaves the other path's fields null, so
     * an instance built here is used only through those two methods.
     */
    public ExternalScreenshotProvider(Runnable captureTask, ViewSnapshotListener fallback, ScreenshotSink sink) {
        this.startTime = 0;
        this.captureTask = captureTask;
        this.fallback = fallback;
        this.sink = sink;
        this.fallbackProvider = null;
        this.screenCaptureListener = null;
    }

    /**
     * Sets up the takeScreenshot/consumeExternalScreenshot path; fallback and sink stay null.
     */
    public ExternalScreenshotProvider(Runnable triggerExternalScreenshotCapture,
            ScreenshotProvider fallbackProvider, ScreenCaptureListener screenCaptureListener) {
        this.captureTask = triggerExternalScreenshotCapture;
        this.fallbackProvider = fallbackProvider;
        this.screenCaptureListener = screenCaptureListener;
        this.fallback = null;
        this.sink = null;
    }

    @Override
    public void takeScreenshot(View[] decorViews) {
        try {
            startTime = System.currentTimeMillis();
            captureTask.run();  // ask the external engine to capture

        } catch (Throwable e) {
            Log.e(Config.TAG, "Error during taking screenshots by external provider.", e);
            fallbackProvider.takeScreenshot(decorViews);
        }
    }

    public void consumeExternalScreenshot(Bitmap bmp) {
        // Latency is the wall-clock time since takeScreenshot: started at 1000 ms and delivered at
        // 1250 ms gives 250.
        long captureLatency = System.currentTimeMillis() - startTime;
        screenCaptureListener.onNewScreenshot(bmp, captureLatency);
    }

    @Override
    public void onViewsCaptured(View[] rootViews, CaptureSession session) {
        try {
            this.startTime = System.currentTimeMillis();
            this.captureMode = session;
            this.captureMode.setProvider(CaptureMode.Provider.EXTERNAL);
            this.captureTask.run();
        } catch (Throwable error) {
            Log.e(Config.TAG, "Error during taking screenshots by external provider.", error);
            this.fallback.onViewsCaptured(rootViews, session);
        }
    }

    @Override
    public void onRectsRequested(Consumer<Consumer<Rect[]>> callback) {
        // not used by the external provider
    }

    public void onBitmapReady(final Bitmap bitmap) {
        // Relies on onViewsCaptured having stored the session first; captureMode is null until
        // then.
        captureMode.end();
        final long took = System.currentTimeMillis() - startTime;
        sink.onCapturedBitmap(bitmap, took);
    }
}
