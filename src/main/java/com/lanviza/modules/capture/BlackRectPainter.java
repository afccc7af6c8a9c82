/*
 * Draws each rectangle of the list onto the canvas in list order. The list is kept by reference,
 * so rectangles added to it after construction are drawn too.
 */
package com.lanviza.modules.capture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lanviza.modules.capture.restore.OverlayRenderer;

import java.util.List;

/**
 * Fills the rectangles with opaque black. The delegate renderer is ignored.
 */
class BlackRectPainter implements OverlayRenderer {

    final SelectorRectCallback owner;
    final List<RectF> rects;

    BlackRectPainter(final SelectorRectCallback owner, final List<RectF> rects) {
        this.owner = owner;
        this.rects = rects;
    }

    @Override
    public void draw(final Canvas canvas, final OverlayRenderer delegateRenderer) {
        // A new Paint uses the default fill style, so each box is solid rather than outlined.
        final Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        for (RectF rect : rects) {
            canvas.drawRect(rect, paint);
        }
    }
}
