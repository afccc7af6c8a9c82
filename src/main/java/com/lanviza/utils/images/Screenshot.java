/*
 * Pairs a captured bitmap with the ViewNode tree it came from, passing both to SessionData's
 * constructor.
 */
package com.lanviza.utils.images;

import android.graphics.Bitmap;

import com.lanviza.util.data.SessionData;
import com.lanviza.utils.ViewNode;

/**
 * The result of a one-off screen capture.
 */
public class Screenshot extends SessionData {

    public Screenshot(Bitmap bitmap, ViewNode viewNode) {
        super(bitmap, viewNode);
    }
}
