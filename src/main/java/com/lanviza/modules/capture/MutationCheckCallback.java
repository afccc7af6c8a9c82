/*
 * Decides, once the selector queries have answered, whether the WebViews stayed still long enough
 * to keep the masked screenshot. It rejects the round when the page script counted any DOM
 * mutation or when any WebView's snapshot has been marked changed. Otherwise it draws the masks
 * onto the canvas obtained from the painter's listener and schedules MutationRecheckTask to look
 * again after a short delay. With no selectors, it reports a finished screenshot without masks
 * once no request is pending.
 */
package com.lanviza.modules.capture;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.Config;
import com.lanviza.events.constants.EventConstants;
import com.lanviza.util.view.ViewFinder;
import com.lanviza.modules.capture.restore.OverlayRenderer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

class MutationCheckCallback implements WebViewPainter.MutationCheckListener {

    final WebViewPainter painter;
    final Set<String> selectors;

    MutationCheckCallback(final WebViewPainter parent, final Set<String> selectors) {
        this.painter = parent;
        this.selectors = selectors;
    }

    @Override
    public void onMutationResult(final OverlayRenderer renderer, JSONArray result) {
        if (this.selectors.size() > 0) {
            // Tracks WebViews already handled, since one WebView can be found under more than one
            // root.
            final Set<WebView> done = new HashSet<>();

            for (View root : painter.views) {
                final List<WebView> found = ViewFinder.findViews(root, WebView.class);
                for (final WebView webView : found) {
                    if (done.contains(webView)) {
                        continue;
                    }

                    done.add(webView);

                    // Records the current scroll and zoom of this WebView; a change since its
                    // first snapshot marks that snapshot done.
                    painter.updateSnapshot(webView, true);

                    if (result == null) {
                        Log.w(Config.TAG, "Skipping WebView screenshot due to api level incompatibility");
                        painter.listener.onEnd();
                        return;
                    }

                    // The page script returns [[count], boxes], so the first element reads [0]
                    // only when the observer counted no mutation; a reply of [[3], [...]] ends the
                    // round.
                    if (result.optJSONArray(0) == null ||
                            !result.optJSONArray(0).toString().equals("[0]")) {
                        Log.v(Config.TAG, "Mutation observed during screenshots of WebView, skipping sending screenshots! " + result.optJSONArray(0));
                        painter.listener.onEnd();
                        return;
                    }

                    // The full check runs only when no script or visual-state request is
                    // outstanding; otherwise the loop moves on to the next WebView.
                    if (painter.pendingCount.get() == 0) {
                        Set<WebView> snapshotViews = painter.snapshots.keySet();
                        boolean noWebStateChanged = true;

                        for (WebView snapshotView : snapshotViews) { // check all snapshots
                            painter.updateSnapshot(snapshotView, true);
                            // isPending stays true until updateSnapshot sees a change, so the flag
                            // survives only if every snapshot is still pending.
                            if (noWebStateChanged && painter.snapshots.get(snapshotView).isPending()) {
                                noWebStateChanged = true;
                            } else {
                                noWebStateChanged = false;
                            }
                        }

                        if (renderer == null || !noWebStateChanged) {
                            Log.v(Config.TAG, "Mutation detected during screenshots of WebView due to user gesture or DOM animations, skipping sending screenshots!");
                            painter.listener.onEnd();
                        } else {
                            // load current canvas
                            painter.canvas =
                            painter.listener.getCanvas();

                            // Draws the masks now; MutationRecheckTask decides after
                            // MUTATION_DELAY_MS whether the round is reported as started or ended.
                            renderer.draw(painter.canvas, null);

                            root.postDelayed(new MutationRecheckTask(this), WebViewPainter.MUTATION_DELAY_MS);
                        }
                        // The check above covered every WebView's snapshot: one result a round.
                        return;
                    }
                }
            }
        }
        else {
            if (painter.pendingCount.get() == 0) {
                // With no selectors there are no masks to draw, so the renderer is given null.
                painter.resultCallback.render(null);
                painter.listener.onStart();
                painter.listener.log(EventConstants.I, "Took a screenshot with 0 hidden WebView elements");
            }
        }
    }
}
