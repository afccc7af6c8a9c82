package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;
import com.lanviza.Consumer;
import com.lanviza.config.Options;
import com.lanviza.events.CaptureSession;
import com.lanviza.security.DataSecure;
import com.lanviza.util.constants.ClassNames;
import com.lanviza.util.threads.ThreadUtils;
import com.lanviza.util.views.KeyboardCapture;
import com.lanviza.util.windows.ViewUtils;

/**
 * Decides which {@link ViewSnapshotListener} implementation to use depending on Android version.
 * Also, this class collects user-defined configurations from {@link com.lanviza.config.Options}
 * and passes them to the underlying {@link ViewSnapshotListener} implementation.
 *
 * All recording configuration (such as those passed via {@link com.lanviza.config.Options})
 * should be configured using the constructor.
 *
 * After that, {@link #captureScreen(boolean)} can be used to trigger a capture.
 */
public class ScreenshotManager {

    /**
     * Specifies the capture behavior for this manager instance.
     */
    public enum CaptureMode {
        SINGLE_USE,
        MULTIPLE_USE;

        /**
         * Needs the exact, case-sensitive constant name. An unknown name throws
         * IllegalArgumentException and null throws NullPointerException.
         */
        public static CaptureMode parse(String str) {
            return Enum.valueOf(CaptureMode.class, str);
        }
    }

    /**
     * Default listener that ignores both callbacks. The constructor always replaces it.
     */
    private static final ViewSnapshotListener NO_OP_LISTENER = new ViewSnapshotListener() {
        @Override
        public void onViewsCaptured(View[] views, CaptureSession session) {
            // no-op
        }

        @Override
        public void onRectsRequested(Consumer<Consumer<Rect[]>> callback) {
            // no-op
        }
    };
    private final ScreenshotSink sink;
    private final ViewRecorder recorder;

    /**
     * Unity player class
     */
    private Class unityPlayerClass;
    /*
     * Flutter plugin class
     */
    private Class flutterPluginClass;

    private ViewSnapshotListener listener = NO_OP_LISTENER;

    public ScreenshotManager(CaptureMode mode, Options options, DataSecure encryption, ViewFilter filter, ScreenshotSink sink) {
        this(mode, options, encryption, filter, null, sink);
    }

    public ScreenshotManager(CaptureMode mode, Options options, DataSecure encryption, ViewFilter filter, HandlerThread thread, ScreenshotSink sink) {
        recorder = new ViewRecorder(filter, thread, sink);

        // Only MULTIPLE_USE sets video, video quality and screenshot interval. SINGLE_USE leaves
        // them at the recorder's defaults. Keyboard capture is on when the options enable it or
        // when it is forced.
        switch (mode) {
            case MULTIPLE_USE:
                recorder.setVideoEnabled(options.isVideoEnabled());
                recorder.setVideoQuality(options.getVideoQuality());
                recorder.setScreenshotInterval(options.getScreenshotInterval());
                recorder.setMaskingEnabled(options.isMaskingEnabled());
                recorder.setRecordingViewTree(options.isRecordingViewTree());
                recorder.setKeyboardCapture(options.isKeyboardCaptureEnabled() || KeyboardCapture.isForced());
                recorder.setWebViewCapture(options.isWebViewCaptureEnabled());
                recorder.setHideAllUserInput(options.isHideUserInputEnabled());
                recorder.setMaskedRegions(options.getMaskedRegions());
                recorder.setCaptureDelay(options.getCaptureDelay());
                break;
            case SINGLE_USE:
                recorder.setRecordingViewTree(options.isRecordingViewTree());
                recorder.setMaskingEnabled(options.isMaskingEnabled());
                recorder.setKeyboardCapture(options.isKeyboardCaptureEnabled() || KeyboardCapture.isForced());
                recorder.setWebViewCapture(options.isWebViewCaptureEnabled());
                recorder.setHideAllUserInput(options.isHideUserInputEnabled());
                recorder.setMaskedRegions(options.getMaskedRegions());
                recorder.setCaptureDelay(options.getCaptureDelay());
                break;
        }
        recorder.setLayoutFixes(options.isInvalidateAppBarEnabled(), options.isInvalidateNativescriptEnabled());

        // detect if running unity and pass unity class to the legacy listener
        if (hasUnityPlayer()) {
            // below Android O the legacy listener is used
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                this.listener = new LegacySink(unityPlayerClass, encryption, recorder, sink);
            } else {
                this.listener = recorder;
            }
        } else {
            listener = recorder;
        }

        // captureScreen() reads sink, so a capture is only valid once the constructor has
        // returned.
        this.sink = sink;
    }



    private boolean hasFlutterPlugin(){
        boolean has = false;
        try {
            flutterPluginClass = Class.forName(ClassNames.FLUTTER_PLUGIN_CLASS);
            Log.d(Config.TAG, "lanvizaFlutterPluginClass was found.");
            has = true;
        } catch (ClassNotFoundException e) {
        }
        return has;
    }

    /**
     * Returns true only if the class loads. When it is missing, the exception is swallowed and
     * unityPlayerClass is left as it was.
     */
    private boolean hasUnityPlayer() {
        boolean has = false;
        try {
            unityPlayerClass = Class.forName(ClassNames.UNITY_PLAYER_CLASS);
            Log.d(Config.TAG, "unityPlayerClass was found.");
            has = true;
        } catch (ClassNotFoundException e) {
        }
        return has;
    }


    /**
     * Requests a screenshot capture of currently visible views. Implementations will decide
     * which views will be captured, depending on their behavior.
     * <p>
     * Since most {@link View} API methods can only be called from the Applications UI thread,
     * when requested and not already on the UI thread, the capture is posted to the UI thread.
     */
    public void captureScreen(boolean postToMainThread) {
        final CaptureSession session = sink.getSession();
        final View[] views = ViewUtils.getRootViews();

        // With no root views, the listener is never called. The session is marked empty and the
        // sink gets an all-null capture with start time 0.
        if (views == null || views.length == 0) {
            session.markEmpty();
            sink.onCaptured(null, null, null, null, 0L);
            return;
        }

        // If postToMainThread is false, the listener runs on the calling thread, whichever that
        // is.
        if (postToMainThread) {
            if (ThreadUtils.isMainThread()) {
                listener.onViewsCaptured(views, session);
            } else {
                // views and session are fixed now, but the listener field is read only when the
                // runnable runs. A setCallback() in between changes which listener handles this
                // capture.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        listener.onViewsCaptured(views, session);
                    }
                });
            }
        } else {
            listener.onViewsCaptured(views, session);
        }
    }

    /**
     * Replaces any listener chosen in the constructor, including the Unity one. Every later
     * capture goes through ExternalScreenshotProvider.
     */
    public void setCallback(Runnable callback) {
        this.listener = new ExternalScreenshotProvider(callback, recorder, sink);
    }

    public void requestViewTree(Consumer<Consumer<Rect[]>> callback) {
        listener.onRectsRequested(callback);
    }

    /**
     * Returns false and ignores the bitmap unless setCallback() has installed an
     * ExternalScreenshotProvider.
     */
    public boolean deliverBitmap(Bitmap bitmap) {
        if (listener instanceof ExternalScreenshotProvider) {
            ((ExternalScreenshotProvider)listener).onBitmapReady(bitmap);
            return true;
        }
        return false;
    }
}
