/*
 * Deferred check that marks the owning gesture listener as long-pressed once its long-press
 * timeout has elapsed since the recorded down time, unless cancelled first.
 */
package com.lanviza.modules.capture;

class PendingPress implements TouchListener.CancellableTask {
    final long time;
    final TouchGestureListener gestureListener;
    private boolean cancelled;

    PendingPress(TouchGestureListener gestureListener, long time) {
        this.gestureListener = gestureListener;
        this.time = time;
        this.cancelled = false;
    }

    public void run() {
        if (!this.cancelled) {
            // The OR keeps an earlier true result, so a run can set the flag but never clear it;
            // only reset in the gesture listener clears it.
            this.gestureListener.longPressed = this.gestureListener.longPressed || System.currentTimeMillis() - this.time >= this.gestureListener.longPressTimeout;
        }

    }

    public void cancel() {
        this.cancelled = true;
    }
}
