package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;
import com.lanviza.appState.Lifecycle;
import com.lanviza.config.Options;
import com.lanviza.utils.Strings;
import com.lanviza.utils.WindowManagerHelper;

public class ScreenCapture {

    private final ScreenshotProvider fallbackProvider;
    /**
     * The constructor always replaces this. The no-op only covers the time before assignment.
     */
    private ScreenshotProvider screenshotProvider = NOOP_PROVIDER;
    private final ScreenCaptureListener screenCaptureListener;

    public static enum Purpose {
        SINGLE_USE, MULTIPLE_USE
    }

    public ScreenCapture(Purpose purpose, Options options, Lifecycle lifecycle, HiddenViews hiddenViews, ScreenCaptureListener screenCaptureListener) {

        // Only exists within Unity environments
        Class unityPlayerClass = null;

        try { //check if is unity

            // Unity is detected by class presence. If the class is absent, this stays null and
            // another provider is chosen.
            unityPlayerClass = Class.forName(Strings.UNITY_PLAYER_VIEW);

            Log.d(Config.TAG, "unityPlayerClass was found.");

        } catch (ClassNotFoundException e) {
            //not unity
        }

        final AndroidScreenshotProvider androidScreenshotProvider = new AndroidScreenshotProvider(hiddenViews, screenCaptureListener);
        // The Android provider is always built, because it is the fallback for the Unity and
        // external providers even when Flutter selects the no-op.
        fallbackProvider = androidScreenshotProvider;

        // Hiding user input and NativeScript or app bar invalidation are configured only for
        // MULTIPLE_USE.
        switch (purpose) {
            case SINGLE_USE:
                androidScreenshotProvider.setInvalidateViewGroups(options.isInvalidateOnScreenshotEnabled());
                androidScreenshotProvider.setRecordViewTree(options.isRecordingViewTree());
                androidScreenshotProvider.setRecordTextOnScreen(options.isRecordingTextOnScreen());
                break;

            case MULTIPLE_USE:
                androidScreenshotProvider.setHideAllUserInput(options.isHideUserInputEnabled());
                androidScreenshotProvider.setInvalidateViewGroups(options.isInvalidateOnScreenshotEnabled());
                androidScreenshotProvider.setInvalidateNativescript(options.isInvalidateNativescriptEnabled());
                androidScreenshotProvider.setInvalidateAppBar(options.isInvalidateAppBarEnabled());
                androidScreenshotProvider.setRecordTextOnScreen(options.isRecordingTextOnScreen());
                androidScreenshotProvider.setRecordViewTree(options.isRecordingViewTree());

                break;
        }

        // Precedence is Unity, then Flutter, then plain Android.
        if (unityPlayerClass != null) {
            screenshotProvider = new UnityScreenshotProvider(unityPlayerClass, lifecycle, fallbackProvider, screenCaptureListener);
        } else if (isRunningLanviZaFlutter()) {
            // Under Flutter nothing is captured until setExternalScreenshotProvider installs an
            // external provider.
            screenshotProvider = NOOP_PROVIDER;
        } else {
            screenshotProvider = androidScreenshotProvider;
        }

        this.screenCaptureListener = screenCaptureListener;
    }

    public void takeScreenshot(final boolean multipleUseOfTheScreenshot) {

        final View[] decorViews = WindowManagerHelper.getWindowDecorViews();

        // With no windows there is nothing to capture, and no provider or listener is called.
        if (decorViews == null || decorViews.length == 0) {
            // no views found
            return;
        }

        // Multiple use posts the capture to the main looper and returns at once. Single use
        // captures on the caller's thread.
        if (multipleUseOfTheScreenshot) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    screenshotProvider.takeScreenshot(decorViews);
                }
            });
        } else {
            screenshotProvider.takeScreenshot(decorViews);
        }
    }

    public void setExternalScreenshotProvider(final Runnable triggerExternalScreenshotCapture) {
        // This replaces any provider chosen in the constructor, Unity included. The Android
        // provider stays as fallback.
        screenshotProvider = new ExternalScreenshotProvider(triggerExternalScreenshotCapture, fallbackProvider, screenCaptureListener);
    }

    /**
     * Hands the screenshot to the external screenshot provider, if one is set.
     * @param bmp the externally captured screenshot
     * @return true if the provider wants the external screenshot, false otherwise.
     */
    public boolean tryConsumingExternalScreenshot(Bitmap bmp) {
        // Returns false when no external provider is installed, leaving the bitmap to the caller.
        if (screenshotProvider instanceof ExternalScreenshotProvider) {
            ExternalScreenshotProvider provider = (ExternalScreenshotProvider)screenshotProvider;
            provider.consumeExternalScreenshot(bmp);
            return true;
        }
        return false;

    }

    private boolean isRunningLanviZaFlutter() {
        try {
            Class.forName(Strings.LANVIZA_FLUTTER_PLUGIN);
            Log.d(Config.TAG, "lanvizaFlutterPluginClass was found.");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * A shared static no-op used when no capture should happen.
     */
    private static ScreenshotProvider NOOP_PROVIDER = new ScreenshotProvider() {
        @Override
        public void takeScreenshot(View[] decorViews) {}
    };
}
