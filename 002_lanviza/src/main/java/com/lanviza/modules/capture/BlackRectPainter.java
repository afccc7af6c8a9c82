package com.lanviza.modules.capture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lanviza.modules.capture.restore.OverlayRenderer;

/**
 * Fills the rectangle with opaque black. The delegate renderer is ignored.
 */
class BlackRectPainter implements OverlayRenderer {

    final SelectorRectCallback owner;
    final RectF rect;

    BlackRectPainter(final SelectorRectCallback owner, final RectF rect) {
        this.owner = owner;
        this.rect = rect;
    }

    @Override
    public void draw(final Canvas canvas, final OverlayRenderer delegateRenderer) {
        final Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(rect, paint);
    }
}
