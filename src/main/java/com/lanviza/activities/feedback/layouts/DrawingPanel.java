/*
 * Records finger strokes as two parallel lists of paths and paints, one pair per stroke, and
 * redraws every stroke each time the view draws. A stroke starts when a finger goes down, with a
 * new Paint in the current brush colour, and gains one straight segment for each move or up event.
 * cleanAll drops every stroke. Once a canvas size is set, the panel measures to exactly that size,
 * so its touch coordinates line up with the image beneath it.
 */
package com.lanviza.activities.feedback.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent surface over the screenshot on which the finger draws strokes in the brush colour.
 */
public class DrawingPanel extends View {

    static final int DEFAULT_COLOR = Color.RED;
    private static final float STROKE_WIDTH = 12f;

    /**
     * paths and paints always have the same length, and index i in one belongs with index i in the
     * other; onDraw relies on this.
     */
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private int brushColor = DEFAULT_COLOR;
    private int canvasWidth;
    private int canvasHeight;

    public DrawingPanel(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setBrushColor(int color) {
        this.brushColor = color;
    }

    /**
     * Sizes the panel to the image under it.
     */
    public void setDrawCanvasSize(int width, int height) {
        this.canvasWidth = width;
        this.canvasHeight = height;
        // This is needed because the new size only takes effect in onMeasure, which runs on the
        // next layout pass.
        requestLayout();
    }

    public void cleanAll() {
        paths.clear();
        paints.clear();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes must be positive, so 1080 by 0 still falls back to normal measuring; a size
        // that is set overrides whatever the parent offers.
        if (canvasWidth > 0 && canvasHeight > 0) {
            setMeasuredDimension(canvasWidth, canvasHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new Paint for each stroke fixes that stroke's colour, so choosing another
                // brush later leaves earlier strokes as they are.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(brushColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(STROKE_WIDTH);
                Path path = new Path();
                path.moveTo(x, y);
                paths.add(path);
                paints.add(paint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Skips a move when there is no stroke to extend, for example after cleanAll in
                // the middle of a gesture.
                if (!paths.isEmpty()) {
                    paths.get(paths.size() - 1).lineTo(x, y);
                }
                break;
            default:
                // Other actions, such as cancel or a second finger, are ignored; returning false
                // here also skips the redraw.
                return false;
        }
        invalidate();
        // Returning true for the down event is what makes Android deliver the rest of the gesture
        // to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }
}
