/*
 * Adds no state or behaviour to BitmapAndViewNode; EventBus.dispatchOnCrash rewraps other
 * instances in this type before dispatching them.
 */
package com.lanviza.util.data;

import android.graphics.Bitmap;

import com.lanviza.modules.capture.BitmapAndViewNode;
import com.lanviza.utils.ViewNode;

/**
 * A screen captured during a session, as the engine hands it to its modules.
 */
public class SessionData extends BitmapAndViewNode {

    public SessionData(Bitmap bitmap, ViewNode viewNode) {
        super(bitmap, viewNode);
    }
}
