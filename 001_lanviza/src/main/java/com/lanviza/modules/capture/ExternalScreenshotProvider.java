package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;

/**
 * Screenshot provider that asks an external engine to capture the screen.
 * The captured bitmap is handed back through {@link #consumeExternalScreenshot(Bitmap)}.
 * Falls back to another provider if triggering the capture fails.
 */
public class ExternalScreenshotProvider implements ScreenshotProvider {

    private final ScreenCaptureListener screenCaptureListener;
    private final ScreenshotProvider fallbackProvider;
    private final Runnable triggerExternalScreenshotCapture;
    private long triggerTime = 0;

    public ExternalScreenshotProvider(Runnable triggerExternalScreenshotCapture,
            ScreenshotProvider fallbackProvider, ScreenCaptureListener screenCaptureListener) {
        this.triggerExternalScreenshotCapture = triggerExternalScreenshotCapture;
        this.fallbackProvider = fallbackProvider;
        this.screenCaptureListener = screenCaptureListener;
    }

    @Override
    public void takeScreenshot(View[] decorViews) {
        try {
            // The trigger time is stored before the capture is requested. Only the latest trigger
            // is kept, so latency is measured from the most recent request.
            triggerTime = System.currentTimeMillis();
            triggerExternalScreenshotCapture.run();  // ask the external engine to capture

        } catch (Throwable e) {
            Log.e(Config.TAG, "Error during taking screenshots by external provider.", e);
            // Any Throwable from the trigger, errors included, sends this capture through the
            // fallback provider instead.
            fallbackProvider.takeScreenshot(decorViews);
        }
    }

    public void consumeExternalScreenshot(Bitmap bmp) {
        // Latency is milliseconds since the last trigger. For example, a trigger at 1000 and a
        // bitmap at 1250 give 250.
        long captureLatency = System.currentTimeMillis() - triggerTime;
        screenCaptureListener.onNewScreenshot(bmp, captureLatency);
    }

}
