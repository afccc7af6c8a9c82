/*
 * Passed to ScreenshotTask.captureScreenshot, which answers at once with null when no activity is
 * shown.
 */
package com.lanviza.modules.capture;

import com.lanviza.utils.images.Screenshot;

/**
 * Receives the result of a one-off capture: null when it failed or timed out.
 */
public interface ScreenshotCallback {

    void onScreenshot(Screenshot screenshot);
}
