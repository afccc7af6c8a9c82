/*
 * Receives captured root views with their session, and answers requests for view rectangles
 * through a nested callback.
 */
package com.lanviza.modules.capture;

import android.graphics.Rect;
import android.view.View;

import com.lanviza.Consumer;
import com.lanviza.events.CaptureSession;

public interface ViewSnapshotListener {
    void onViewsCaptured(View[] views, CaptureSession session);

    void onRectsRequested(Consumer<Consumer<Rect[]>> callback);
}
