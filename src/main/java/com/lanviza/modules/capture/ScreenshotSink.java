package com.lanviza.modules.capture;

import android.graphics.Bitmap;

import com.lanviza.events.CaptureSession;
import com.lanviza.events.reporting.EventReporter;
import com.lanviza.utils.ViewNode;
import com.lanviza.util.views.ViewRect;

import java.util.List;
import java.util.Set;

/**
 * Defines callback API methods to handle screenshot capture events. This basically works as a
 * unified sink for events related to screenshot creation - such as a finished capture or a
 * failure during capture.
 */
public interface ScreenshotSink extends EventReporter {
    /**
     * Callback for capture session retrieval
     * @return the session the capture belongs to
     */
    CaptureSession getSession();

    /**
     * ScreenshotManager calls this with null bitmap, tree, ids and rects and a start time of 0
     * when there are no views. Implementations must accept that.
     */
    void onCaptured(Bitmap bitmap, ViewNode tree, Set<String> ids, List<ViewRect> rects, long startTimestamp);

    void onFailed(CaptureFailure failure, long startTimestamp);

    void onCapturedBitmap(Bitmap bitmap, long startTimestamp);
}
