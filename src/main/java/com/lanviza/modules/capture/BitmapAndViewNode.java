/*
 * Pairs a screenshot bitmap with its optional view tree, in final fields set at construction, so a
 * capture can return both at once.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;

import com.lanviza.utils.ViewNode;

/**
 * A captured screen: its image and, when recorded, the view tree it was drawn from.
 */
public class BitmapAndViewNode {

    private final Bitmap bitmap;
    private final ViewNode viewNode;

    public BitmapAndViewNode(Bitmap bitmap, ViewNode viewNode) {
        this.bitmap = bitmap;
        this.viewNode = viewNode;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * @return the view tree, or null when it was not recorded
     */
    public ViewNode getViewNode() {
        return viewNode;
    }
}
