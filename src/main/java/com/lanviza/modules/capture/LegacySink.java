/*
 * Sits in the capture chain as a ViewSnapshotListener. onViewsCaptured stores the session, marks
 * it as a Unity capture and hands the views to the UnityScreenshotProvider built in the
 * constructor. That provider answers through one of two callbacks: it either passes the views to
 * the fallback listener or delivers a raw pixel buffer, which is ended, converted and given to the
 * sink as a Bitmap. Both callbacks read the session field, so the field must be set before
 * takeScreenshot is called.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.View;

import com.lanviza.Consumer;
import com.lanviza.events.CaptureMode;
import com.lanviza.events.CaptureSession;
import com.lanviza.security.DataSecure;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.ViewNode;

import java.util.List;
import java.util.Set;

/**
 * Captures a Unity player below API 26 by reading its GL frame ({@link UnityScreenshotProvider});
 * screens without a Unity player view go to the fallback listener.
 */
public class LegacySink implements ViewSnapshotListener {

    private final UnityScreenshotProvider unity;
    private final ViewSnapshotListener fallback;
    private CaptureSession session;

    public LegacySink(Class unityPlayerClass, DataSecure encryption, final ViewSnapshotListener fallback, final ScreenshotSink sink) {
        this.fallback = fallback;
        this.unity = new UnityScreenshotProvider(unityPlayerClass, null, new ScreenshotProvider() {
            @Override
            public void takeScreenshot(View[] decorViews) {
                fallback.onViewsCaptured(decorViews, session);
            }
        }, new ScreenCaptureListener() {
            @Override
            public void onNewScreenshot(PixelsData pixels, long captureLatency) {
                session.end();
                // The raw buffer is reordered into the packed ARGB ints that createBitmap takes,
                // using the buffer's own width and height.
                int[] argb = BitmapUtils.makeBigEndianAndFlip(pixels.getBitmapBuffer(), pixels.getWidth(), pixels.getHeight());
                sink.onCapturedBitmap(Bitmap.createBitmap(argb, pixels.getWidth(), pixels.getHeight(), Bitmap.Config.ARGB_8888), captureLatency);
            }

            // The Bitmap callbacks do nothing and no replacement holder is returned, so only pixel
            // buffers reach the sink.
            @Override
            public void onNewScreenshot(Bitmap bmp, long captureLatency) {
            }

            @Override
            public void onNewScreenshot(Bitmap bmp, ViewNode viewTree, Set<String> viewIds, List<AdView> adViews) {
            }

            @Override
            public SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder newSurfaceHolder) {
                return null;
            }
        });
    }

    @Override
    public void onViewsCaptured(View[] views, CaptureSession session) {
        this.session = session;
        session.setProvider(CaptureMode.Provider.UNITY);
        unity.takeScreenshot(views);
    }

    @Override
    public void onRectsRequested(Consumer<Consumer<Rect[]>> callback) {
        // Rect requests are passed to the fallback unchanged.
        fallback.onRectsRequested(callback);
    }
}
