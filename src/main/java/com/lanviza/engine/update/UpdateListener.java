/*
 * Folds AutoUpdateObject's two callbacks into one. Every error reason goes straight to
 * onUpdateResult, and completion is ignored, so an implementer writes only onUpdateResult.
 */
package com.lanviza.engine.update;

import com.lanviza.engine.AutoUpdateObject;

/**
 * SessionEngine's listener of the new-version prompt: an {@link AutoUpdateObject.AutoUpdateListener}
 * that gets each way the prompt ends without an update (one of AutoUpdateObject's
 * NO_UPGRADE_REASON_* codes) through onUpdateResult. The engine has no hook for a finished download.
 */
public interface UpdateListener extends AutoUpdateObject.AutoUpdateListener {

    void onUpdateResult(int resultCode);

    @Override
    default void onError(int reason) {
        // The reason code is passed through unchanged.
        onUpdateResult(reason);
    }

    @Override
    default void onCompleted() {
    }
}
