/*
 * Callback that receives the screen captured for takeScreenshotWithListener.
 */
package com.lanviza;

import android.graphics.Bitmap;

public interface TakeScreenshotListener {

    /**
     * @param bitmap the screen, or null when it could not be captured
     */
    void onScreenshotTaken(Bitmap bitmap);
}
