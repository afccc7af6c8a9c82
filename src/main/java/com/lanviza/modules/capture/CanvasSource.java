package com.lanviza.modules.capture;

import android.graphics.Canvas;

import com.lanviza.events.reporting.EventReporter;

/**
 * Provides a target {@link Canvas} which a screenshot will be rendered onto.
 */
public interface CanvasSource extends EventReporter {

    /**
     * @return the {@link Canvas} to render onto
     */
    Canvas getCanvas();

    void onStart();

    void onEnd();
}
