/*
 * Captures Unity-rendered frames by handing a pixel-reading Runnable to the Unity player view's
 * internal queue, so the read runs on whichever thread drains that queue, using its current GL
 * context. takeScreenshot finds the player view under the shown activity decor and defers to the
 * fallback provider when there is no player class or no such view. Only one read is pending at a
 * time: isReady blocks new requests until the queued reader has delivered PixelsData to the
 * listener.
 */
package com.lanviza.modules.capture;

import android.app.Activity;
import android.opengl.GLES20;
import android.view.View;

import com.lanviza.appState.Lifecycle;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewUtils;
import com.lanviza.utils.WindowManagerHelper;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Screenshot provider for Unity environments.
 * Uses OpenGL methods to get frame data.
 */
public class UnityScreenshotProvider implements ScreenshotProvider {

    private final ScreenshotProvider fallbackProvider;
    private final ScreenCaptureListener screenCaptureListener;
    private final Lifecycle lifecycle;
    private final Class unityPlayerClass;

    /**
     * Most recently queued reader; null until the first queue succeeds, after which it gates every
     * capture through isReady.
     */
    private ReadUnityPixels currentPixelReader = null;

    public UnityScreenshotProvider(
            Class unityPlayerClass,
            Lifecycle lifecycle,
            ScreenshotProvider fallbackProvider,
            ScreenCaptureListener screenCaptureListener) {

        this.unityPlayerClass = unityPlayerClass;
        this.lifecycle = lifecycle;
        this.screenCaptureListener = screenCaptureListener;
        this.fallbackProvider = fallbackProvider;
    }

    @Override
    public void takeScreenshot(View[] decorViews) {

        if (unityPlayerClass == null) {
            fallbackProvider.takeScreenshot(decorViews);
            return;
        }

        final View activityDecorView = findActivityDecorView(decorViews);

        // While a read is pending the request is dropped, not passed to the fallback.
        if (isReady()) {

            final List unityPlayerViews = ViewUtils.filter(activityDecorView, unityPlayerClass);

            if (unityPlayerViews.isEmpty()) {
                fallbackProvider.takeScreenshot(decorViews);

            } else {

                final View unityView = (View) unityPlayerViews.get(0);

                takeScreenshot(unityView, screenCaptureListener);
            }
        }
    }

    private boolean isReady() {
        return currentPixelReader == null || currentPixelReader.isReady();
    }

    private void takeScreenshot(View rootView, ScreenCaptureListener screenCaptureListener) {

        ConcurrentLinkedQueue queue = null;

        // find the Unity player's runnable queue by its field type
        for (Field field : rootView.getClass().getDeclaredFields()) {
            final String fieldTypeName = field.getType().getName();

            if (fieldTypeName.equals(Strings.UNITY_CONCURRENT_LINKED_QUEUE_VIEW)) {
                field.setAccessible(true);
                try {
                    queue = (ConcurrentLinkedQueue) field.get(rootView);
                } catch (IllegalAccessException ignored) {
                }
            }
        }

        if (queue != null) {
            // One int per pixel holds the four RGBA bytes, so a 1080x1920 view needs 2,073,600
            // ints; the wrapping buffer lets glReadPixels write straight into that array.
            final int[] bitmapBuffer = new int[rootView.getWidth() * rootView.getHeight()];
            final IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
            intBuffer.position(0);

            // Stored before queuing, so isReady reports false from now until the reader has run.
            currentPixelReader = new ReadUnityPixels(bitmapBuffer, intBuffer, rootView.getWidth(), rootView.getHeight(), screenCaptureListener);
            queue.add(currentPixelReader);
        }
    }

    private View findActivityDecorView(View[] decorViews) {

        final Activity currentActivity = lifecycle != null ? lifecycle.getCurrentActivity() : WindowManagerHelper.getCurrentActivity();

        if (currentActivity != null) {
            final View currentActivityDecor = currentActivity.getWindow().getDecorView();

            //check if view is displayed
            if (currentActivityDecor.isShown()) {
                return currentActivityDecor;
            }
        }
        // Without a shown activity decor the first given decor view is used, so the array must not
        // be empty.
        return decorViews[0];
    }

    private static class ReadUnityPixels implements Runnable {
        private final IntBuffer intBuffer;
        private int[] bitmapBuffer;
        /**
         * Starts true and is written on the queue's thread but read on the caller's, hence
         * volatile.
         */
        private volatile boolean isReadUnityPixelsInProgress = true;
        private ScreenCaptureListener screenCaptureListener;
        private final int width;
        private final int height;

        public ReadUnityPixels(int[] bitmapBuffer, IntBuffer intBuffer, int width, int height, ScreenCaptureListener screenCaptureListener) {
            this.intBuffer = intBuffer;
            this.bitmapBuffer = bitmapBuffer;
            this.screenCaptureListener = screenCaptureListener;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            final long timeStart = System.currentTimeMillis();

            // read the current frame from the GL context of the calling thread
            GL10 gl10 = (GL10) ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().getGL();
            // glReadPixels uses a bottom-left origin, so rows arrive bottom-up, sized to the view
            // as it was when the reader was built.
            gl10.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);

            final PixelsData pixelsData = new PixelsData(bitmapBuffer, width, height);
            // Covers only the read and wrapping, not time waiting in the queue: a start of 1000 ms
            // and end of 1012 ms gives 12.
            final long captureLatency = System.currentTimeMillis() - timeStart;
            screenCaptureListener.onNewScreenshot(pixelsData, captureLatency);
            // Cleared only after the listener returns, so no new capture starts while the previous
            // frame is being consumed; if run throws before this, later captures stay skipped.
            isReadUnityPixelsInProgress = false;
        }

        public boolean isReady() {
            return !isReadUnityPixelsInProgress;
        }
    }
}
