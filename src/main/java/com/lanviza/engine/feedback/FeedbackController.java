/*
 * Extends FeedbackManager, wrapping the Environment in an EnvironmentState. show keeps its
 * arguments in fields only while showFeedbackActivity runs, and createBundle reads those fields to
 * decide the screenshot extra. The remaining methods map older names onto the parent's
 * setFeedbackOptions, register and unregister.
 */
package com.lanviza.engine.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorManager;

import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.lifecycle.ActivityLifecycleMonitor;
import com.lanviza.lifecycle.Environment;
import com.lanviza.lifecycle.EnvironmentState;
import com.lanviza.utils.Strings;

import java.util.HashMap;

/**
 * The running engine's name for {@link FeedbackManager}: shake detection, the shake dialog and the
 * feedback screen, reading the engine's state through its {@link Environment}.
 */
public class FeedbackController extends FeedbackManager {

    /**
     * Per-call values for createBundle; outside show they hold the defaults: screenshot on, no
     * bitmap given.
     */
    private boolean withScreenshot = true;
    private Bitmap screenshot;
    /**
     * Set here; nothing in this class reads it.
     */
    private FeedbackVerifier verifier;

    public FeedbackController(ActivityLifecycleMonitor monitor, Environment environment, Context context, SensorManager sensorManager) {
        super(monitor, new EnvironmentState(environment), context, sensorManager);
    }

    /**
     * Opens the feedback screen. Without a screenshot the form offers none; with one, the given
     * bitmap is attached, or the screen is captured when it is null.
     */
    public void show(boolean withScreenshot, Bitmap screenshot) {
        this.withScreenshot = withScreenshot;
        this.screenshot = screenshot;
        try {
            showFeedbackActivity();
        } finally {
            // Reset in finally, so the next opening starts from the defaults even if
            // showFeedbackActivity throws.
            this.withScreenshot = true;
            this.screenshot = null;
        }
    }

    @Override
    public HashMap<String, Object> createBundle() {
        HashMap<String, Object> bundle = super.createBundle();
        if (!withScreenshot) {
            // An explicit null replaces whatever screenshot the parent's bundle holds.
            bundle.put(Strings.INTENT_EXTRA_SCREENSHOT_BITMAP, null);
        } else if (screenshot != null) {
            // Replaces the parent's value with the given bitmap; when no bitmap was given, the
            // parent's value stays.
            bundle.put(Strings.INTENT_EXTRA_SCREENSHOT_BITMAP, screenshot);
        }
        return bundle;
    }

    public void setOptions(FeedbackOptions options) {
        setFeedbackOptions(options);
    }

    public void setVerifier(FeedbackVerifier verifier) {
        this.verifier = verifier;
    }

    public void startShakeDetection() {
        register();
    }

    public void stopShakeDetection() {
        unregister();
    }

    /**
     * The form of this SDK offers no "record, then send" request, so none is ever pending.
     */
    public boolean isRecordingRequested() {
        return false;
    }
}
