/*
 * Receives a WebView's visual-state completion and refreshes that WebView's snapshot. When the id
 * matches the one it was posted with, it counts down pendingCount. The callback that reaches zero
 * hands the selector painter to the result renderer and snapshots the WebView again.
 */
package com.lanviza.modules.capture;

import android.webkit.WebView;

class VisualStateListener extends WebView.VisualStateCallback {

    final VisualStateRequester requester;
    final WebView view;
    final long requestId;

    VisualStateListener(final VisualStateRequester parent,
                        final WebView webview,
                        final long identifier) {
        this.requester = parent;
        this.view = webview;
        this.requestId = identifier;
    }

    @Override
    public void onComplete(final long id) {
        requester.painter.refreshSnapshot(view);

        if (requestId == id) {
            if (requester.painter.pendingCount.decrementAndGet() == 0) {
                requester.resultCallback.render(
                        requester.painter.getPainter()
                );

                // refresh the snapshot
                requester.painter.refreshSnapshot(view);
            }
        }
    }
}
