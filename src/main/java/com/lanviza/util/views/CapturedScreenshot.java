/*
 * Adds nothing to Screenshot; it only gives capture sinks their own type for the bitmap and view
 * tree they deliver.
 */
package com.lanviza.util.views;

import android.graphics.Bitmap;

import com.lanviza.utils.ViewNode;
import com.lanviza.utils.images.Screenshot;

/**
 * The screenshot a capture sink hands to its callback.
 */
public class CapturedScreenshot extends Screenshot {

    public CapturedScreenshot(Bitmap bitmap, ViewNode viewNode) {
        super(bitmap, viewNode);
    }
}
