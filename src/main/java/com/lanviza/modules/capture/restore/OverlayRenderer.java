/*
 * One link in a chain of renderers, where each draw call receives the renderer that follows it.
 */
package com.lanviza.modules.capture.restore;

import android.graphics.Canvas;

/**
 * Draws one layer of a capture onto the canvas and decides when {@code next} draws.
 */
public interface OverlayRenderer {

    void draw(Canvas canvas, OverlayRenderer next);
}
