/*
 * Handles the reply of one selector query in one WebView. Each box is converted from page units to
 * screen pixels. It is then shifted by the WebView's offset inside the root plus the status bar,
 * widened by a density-based padding, clipped to the WebView's screen bounds and appended to the
 * owner's masks. A null reply ends the round. Otherwise the snapshot is refreshed and pendingCount
 * decremented, and the reply that reaches zero passes a BlackRectPainter, or null when no mask
 * exists, to the mutation check.
 */
package com.lanviza.modules.capture;

import android.content.res.Resources;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanviza.Config;
import com.lanviza.modules.capture.restore.OverlayRenderer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns the elements matched in one WebView into screen rectangles clipped to that WebView. The
 * mutation check runs once every pending query has answered.
 */
class SelectorRectCallback implements ValueCallback<String> {

    final SelectorQueryPainter owner;
    final WebView webView;
    final View view;

    SelectorRectCallback(final SelectorQueryPainter owner,
                         final View root,
                         final WebView containingView) {

        this.owner = owner;
        this.view = root;
        this.webView = containingView;
    }

    private RectF toRectF(final double left,
                          final double top,
                          final double right,
                          final double bottom) {

        return new RectF(scaleToPixels(left),
                         scaleToPixels(top),
                         scaleToPixels(right),
                         scaleToPixels(bottom));
    }

    /**
     * Scales by densityDpi/160 and the WebView zoom, then divides by metrics.density: a value of
     * 10 at densityDpi 480, density 3 and zoom 2 gives 10 × 3 × 2 / 3 = 20.
     */
    private float scaleToPixels(double value) {
        final Resources resources = view.getContext().getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        final float density = metrics.densityDpi / 160f;
        final float wvZoom = webView.getScale();

        float pixels = (float) value;
        pixels *= density;
        pixels *= wvZoom;

        return pixels / metrics.density;
    }

    /**
     * As called, the first array receives the WebView's screen position and the second the root
     * view's. The box is relative to the page's viewport, so the WebView's scroll is already in it.
     */
    private RectF offsetToWebView(final RectF rf, final View wv, final View root) {
        final int[] wvLoc = new int[2];
        final int[] rootLoc = new int[2];

        wv.getLocationOnScreen(wvLoc);
        root.getLocationOnScreen(rootLoc);

        final Resources resources = view.getContext().getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Screen height not covered by the root view's measured height counts as status bar, never
        // below zero: a screen 2400 px tall with a 2337 px root gives 63.
        int statusBarSize = Math.max(0, metrics.heightPixels - view.getRootView().getMeasuredHeight());

        final int offsetX = wvLoc[0] - rootLoc[0];
        final int offsetY = wvLoc[1] - rootLoc[1] + statusBarSize;

        // One pixel of margin per 160 dpi, rounded up: 420 dpi gives ceil(2.625) = 3 px on each
        // side.
        final int padding = (int) Math.ceil(metrics.densityDpi / 160f);

        return new RectF(
             rf.left + offsetX - padding,
             rf.top + offsetY - padding,
             rf.right + offsetX + padding,
             rf.bottom + offsetY + padding
        );
    }

    /**
     * Intersects the box with the WebView's screen rectangle; a box lying wholly outside yields an
     * inverted rectangle.
     */
    private RectF clipToView(final RectF selectorRect, final View wv) {
        final int[] wvLoc = new int[2];
        wv.getLocationOnScreen(wvLoc);

        final RectF wvRect = new RectF(
                wvLoc[0],
                wvLoc[1],
                wvLoc[0] + wv.getWidth(),
                wvLoc[1] + wv.getHeight()
        );

        return new RectF(
                Math.max(selectorRect.left, wvRect.left),
                Math.max(selectorRect.top, wvRect.top),
                Math.min(selectorRect.right, wvRect.right),
                Math.min(selectorRect.bottom, wvRect.bottom)
        );
    }

    @Override
    public void onReceiveValue(String result) {
        // A null value is what evaluateScript passes below KitKat, where no script can run.
        if (result == null) {
            Log.w(Config.TAG, "Skipping WebView screenshot due to api level incompatibility");
            owner.painter.listener.onEnd();
            return;
        }

        // The text null comes back when the script produced no value.
        if (result.equals("null")) {
            Log.w(Config.TAG, "Skipping WebView screenshot due to null response from WebView");
            owner.painter.listener.onEnd();
            return;
        }

        // Marks this WebView's first snapshot done if its scroll or zoom moved since then.
        owner.painter.updateSnapshot(webView, true);

        try {
            final JSONArray results = new JSONArray(result);
            OverlayRenderer renderer = null;

            // Every matched element gets a mask.
            if (results.length() == 2) {
                final JSONArray boxes = results.getJSONArray(1);
                for (int i = 0; i < boxes.length(); i++) {
                    final JSONArray box = boxes.getJSONArray(i);

                    final Double left = box.getDouble(0);
                    final Double top = box.getDouble(1);
                    final Double right = box.getDouble(2);
                    final Double bottom = box.getDouble(3);

                    // Boxes are converted, placed and then clipped in that order, since clipping
                    // compares against screen coordinates.
                    final RectF raw = toRectF(left, top, right, bottom);
                    final RectF adjusted = offsetToWebView(raw, webView, view);
                    final RectF clipped = clipToView(adjusted, webView);

                    owner.masks.add(clipped);
                }
            }

            // Only the callback that empties pendingCount runs the check, with the masks of every
            // query (none when no element matched) and its own result.
            if (owner.painter.pendingCount.decrementAndGet() == 0) {
                if (!owner.masks.isEmpty()) {
                    renderer = new BlackRectPainter(this, owner.masks);
                }
                owner.mutationCheck.onMutationResult(renderer, results);
            }

            // Resumes the timers paused for this query, whether or not it was the last reply.
            webView.resumeTimers();
        }
        catch (JSONException e) {
            Log.e(Config.TAG, "Error during receiving selector rect: ", e);
        }
    }

}
