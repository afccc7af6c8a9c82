/*
 * Captures how a WebView's rendering looks at one moment: zoom, scroll, drawable state, drawing
 * caches, drawing time and id, and content height. It then switches the WebView to a hardware
 * layer and remembers the previous layer type for restoreLayerType. Instances are compared with
 * equals for a full check or with isSameScroll for zoom and scroll alone. pending starts true and
 * markDone clears it for good, so it records whether any later comparison found a change.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

public class WebViewState {

    private final Runnable restoreLayer;
    private final float scale;
    private final int scrollX;
    private final int scrollY;
    private final int[] drawableState;
    private final Bitmap drawingCache;
    private final int persistentCache;
    private final long drawingTime;
    private final long drawingId;
    private final int contentHeight;
    private final int layerType;

    private boolean pending = true;

    public WebViewState(final WebView view) {
        // Lets an in-progress scroll animation update the scroll offsets before they are read.
        view.computeScroll();

        this.scale = view.getScale();
        this.scrollX = view.getScrollX();
        this.scrollY = view.getScrollY();
        this.drawableState = view.getDrawableState();
        this.drawingCache = view.getDrawingCache();
        this.persistentCache = view.getPersistentDrawingCache();
        this.drawingTime = view.getDrawingTime();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.drawingId = view.getUniqueDrawingId();
        }
        else {
            // Below Android Q there is no unique drawing id, so 0 is stored and every such state
            // matches on this field.
            this.drawingId = 0;
        }
        this.contentHeight = view.getContentHeight();
        this.layerType = view.getLayerType();

        // Because the layer is set after it is read, a second state built for the same WebView
        // records the hardware layer, not the original one.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        this.restoreLayer = new Runnable() {
            @Override
            public void run() {
                view.setLayerType(layerType, null);
            }
        };
    }

    public void restoreLayerType() {
        this.restoreLayer.run();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }

        if (other instanceof WebViewState) {
        final WebViewState o = (WebViewState) other;

        final boolean sameScroll = this.scale == o.scale &&
                                   this.scrollX == o.scrollX &&
                                   this.scrollY == o.scrollY;

        boolean sameDrawableState = this.drawableState.length == o.drawableState.length;
        if (sameDrawableState) {
            for (int i = 0; i < this.drawableState.length; i++) {
                sameDrawableState &=
                        this.drawableState[i] == o.drawableState[i];
            }
        }

        final boolean bothCacheEqualsNull = drawingCache == null && o.drawingCache == null;
        // Bitmaps match only when both exist with the same generation id and equal pixels; one
        // null and one present never matches.
        final boolean sameBitmap = this.drawingCache != null && o.drawingCache != null &&
                this.drawingCache.getGenerationId() == o.drawingCache.getGenerationId() &&
                this.drawingCache.sameAs(o.drawingCache);

        final boolean sameCache = this.persistentCache == o.persistentCache;
        final boolean sameDrawingTime = this.drawingTime == o.drawingTime;
        final boolean sameDrawingId = this.drawingId == o.drawingId;
        final boolean sameContentHeight = this.contentHeight == o.contentHeight;

        return sameScroll && sameDrawableState && sameCache && sameDrawingTime &&
                sameDrawingId && sameContentHeight &&
                (bothCacheEqualsNull || sameBitmap);
        }

        return false;
    }

    public boolean isSameScroll(WebViewState other) {
        return this.scale == other.scale &&
               this.scrollX == other.scrollX &&
               this.scrollY == other.scrollY;
    }

    public boolean isPending() {
        return pending;
    }

    public void markDone() {
        pending = false;
    }

}
