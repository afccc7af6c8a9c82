/*
 * Receives capture results, either a Bitmap or raw PixelsData with capture time in milliseconds,
 * or a bitmap with its view tree, ids and ads, and returns a holder for changed surfaces.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.utils.ViewNode;

import java.util.List;
import java.util.Set;

public interface ScreenCaptureListener {
    void onNewScreenshot(Bitmap bmp, long captureLatency);
    void onNewScreenshot(PixelsData pixelsData, long captureLatency);
    void onNewScreenshot(Bitmap bmp, ViewNode viewTree, Set<String> viewIds, List<AdView> adViews);
    SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(final SurfaceHolder newSurfaceHolder);
}
