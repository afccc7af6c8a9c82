/*
 * Runs once the mask has been drawn and the delay has passed, and snapshots every WebView a final
 * time to see whether any has been marked changed in the meantime. On the way it restores each
 * WebView's original layer type. It then reports the screenshot as started, logging the selector
 * count, or as ended when any WebView changed.
 */
package com.lanviza.modules.capture;

import android.util.Log;
import android.webkit.WebView;

import com.lanviza.Config;
import com.lanviza.events.constants.EventConstants;

import java.util.Set;

class MutationRecheckTask implements Runnable {

    final MutationCheckCallback callback;

    MutationRecheckTask(final MutationCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean noWebStateChanged = true;

        Set<WebView> snapshotViews = this.callback.painter.snapshots.keySet();
        for (WebView snapshotView : snapshotViews) { // check all snapshots
            this.callback.painter.updateSnapshot(snapshotView, true);
            if (noWebStateChanged && this.callback.painter.snapshots.get(snapshotView).isPending()) {
                noWebStateChanged = true;
            } else {
                noWebStateChanged = false;
            }
            // The stored snapshot is the first one taken for this WebView, so it holds the layer
            // type from before hardware layers were forced.
            callback.painter.snapshots.get(snapshotView).restoreLayerType();
        }

        if (noWebStateChanged) {
            callback.painter.listener.onStart();
            callback.painter.listener.log(EventConstants.I, "Took a screenshot with " + callback.selectors.size() + " hidden web elements");
        }
        else {
            Log.v(Config.TAG, "Mutation detected during screenshots of WebView after threshold delay!");
            callback.painter.listener.onEnd();
        }
    }
}
