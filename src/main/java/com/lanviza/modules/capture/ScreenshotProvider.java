/*
 * Implementations capture the screen from the given window decor views.
 */
package com.lanviza.modules.capture;

import android.view.View;

public interface ScreenshotProvider {

    void takeScreenshot(View[] decorViews);
}
