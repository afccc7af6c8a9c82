package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;
import com.lanviza.appState.Lifecycle;
import com.lanviza.config.Options;
import com.lanviza.utils.Strings;
import com.lanviza.utils.WindowManagerHelper;

/**
 * Picks one screenshot provider at construction: the Unity provider when the Unity player class
 * can be loaded, a no-op provider when the Flutter plugin is present, otherwise the Android
 * provider.
 */
public class ScreenCapture {

    private final ScreenshotProvider fallbackProvider;

    public enum Purpose {SINGLE_USE, MULTIPLE_USE}

    private ScreenshotProvider screenshotProvider = NOOP_PROVIDER;
    private final ScreenCaptureListener screenCaptureListener;

    public ScreenCapture(
            final Purpose purpose,
            final Options options,
            final Lifecycle lifecycle,
            final HiddenViews hiddenViews,
            final ScreenCaptureListener listener) {

        // Stays null when the class cannot be loaded, which rules out the Unity path below.
        Class<?> unityPlayerClass = null;
        try {
            unityPlayerClass = Class.forName(Strings.UNITY_PLAYER_VIEW);
            Log.d(Config.TAG, "unityPlayerClass was found.");
        } catch (ClassNotFoundException ignored) {
        }

        // Kept as the fallback even when another provider is chosen, so the Unity and external
        // providers can hand work to it.
        AndroidScreenshotProvider provider = new AndroidScreenshotProvider(hiddenViews, listener);
        this.fallbackProvider = provider;

        // SINGLE_USE sets only invalidation, view tree and text recording; input hiding,
        // NativeScript and app bar invalidation keep the provider's defaults.
        switch (purpose) {
            case SINGLE_USE:
                provider.setInvalidateViewGroups(options.isInvalidateOnScreenshotEnabled());
                provider.setRecordViewTree(options.isRecordingViewTree());
                provider.setRecordTextOnScreen(options.isRecordingTextOnScreen());
                break;
            case MULTIPLE_USE:
                provider.setHideAllUserInput(options.isHideUserInputEnabled());
                provider.setInvalidateViewGroups(options.isInvalidateOnScreenshotEnabled());
                provider.setInvalidateNativescript(options.isInvalidateNativescriptEnabled());
                provider.setInvalidateAppBar(options.isInvalidateAppBarEnabled());
                provider.setRecordTextOnScreen(options.isRecordingTextOnScreen());
                provider.setRecordViewTree(options.isRecordingViewTree());
                break;
        }

        // Unity takes precedence over the Flutter check.
        if (unityPlayerClass != null) {
            screenshotProvider = new UnityScreenshotProvider(unityPlayerClass, lifecycle, fallbackProvider, listener);
        } else if (isRunningLanviZaFlutter()) {
            // The Flutter plugin gets no native screenshots
            screenshotProvider = NOOP_PROVIDER;
        } else {
            screenshotProvider = provider;
        }
        this.screenCaptureListener = listener;
    }

    public void takeScreenshot() {
        final View[] windowViews = WindowManagerHelper.getWindowDecorViews();
        // With no window views nothing is captured and the listener is never called.
        if (windowViews == null || windowViews.length == 0) {
            return;
        }

        screenshotProvider.takeScreenshot(windowViews);
    }

    /**
     * Replaces whichever provider was chosen, including the no-op one under Flutter.
     */
    public void setExternalScreenshotProvider(final Runnable screenshotTrigger) {
        this.screenshotProvider = new ExternalScreenshotProvider(screenshotTrigger, fallbackProvider, this.screenCaptureListener);
    }

    /**
     * Returns false when no external provider is installed, leaving the caller to handle the
     * bitmap itself.
     */
    public boolean tryConsumingExternalScreenshot(final Bitmap bitmap) {
        if (screenshotProvider instanceof ExternalScreenshotProvider) {
            final ExternalScreenshotProvider provider = (ExternalScreenshotProvider) screenshotProvider;
            provider.consumeExternalScreenshot(bitmap);
            return true;
        }

        return false;
    }

    private boolean isRunningLanviZaFlutter() {
        try {
            Class.forName(Strings.LANVIZA_FLUTTER_PLUGIN);
            Log.d(Config.TAG, "lanvizaFlutterPluginClass was found.");

            return true;
        } catch (ClassNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Never calls the listener, so no screenshot is ever produced through it.
     */
    private static ScreenshotProvider NOOP_PROVIDER = new ScreenshotProvider() {
        @Override
        public void takeScreenshot(final View[] rootViews) {

        }
    };
}
