/*
 * Turns GestureDetector callbacks into tap records and scroll tracking for the owning
 * TouchListener. onDown finds the touched view, stores the down time and creates a PendingPress; a
 * confirmed single tap runs that press check to classify the tap as LONG or SHORT, a double tap is
 * recorded as DOUBLE, and scrolls and flings go to the listener's scroll tracker. Every handler
 * returns true and calls reset, which cancels the pending press and clears the stored view and
 * flag. Nothing is recorded or tracked while the listener is muted or finished.
 */
package com.lanviza.modules.capture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanviza.events.InteractionEvent;
import com.lanviza.helpers.view.ViewFinder;

class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
    final TouchListener listener;
    /**
     * Milliseconds, taken once at construction and compared against System.currentTimeMillis()
     * differences in PendingPress.
     */
    final int longPressTimeout;
    /**
     * Written by PendingPress.run and read only when a single tap is confirmed.
     */
    boolean longPressed;
    /**
     * Run only from onSingleTapConfirmed in this class; reset cancels it and drops the reference.
     */
    private TouchListener.CancellableTask pendingPress;
    private View downView;
    private long downTime;

    TouchGestureListener(TouchListener listener) {
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
        this.longPressed = false;
        this.listener = listener;
    }

    private void startPress(MotionEvent event) {
        this.downView = this.listener.findViewAt(event);
        this.downTime = System.currentTimeMillis();
        // The press shares downTime, so its elapsed-time check measures from this same down.
        this.pendingPress = new PendingPress(this, this.downTime);
    }

    private void reset() {
        if (this.pendingPress != null) {
            this.pendingPress.cancel();
            this.pendingPress = null;
        }
        this.longPressed = false;
        this.downView = null;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Both branches reset, but only the active one forwards the fling, and only while scroll
        // events are enabled.
        if (!this.listener.isMuted() && !this.listener.finished) {
            if (this.listener.stateProvider.isScrollEventsEnabled()) {
                this.listener.scrollTracker.onFling(e1, velocityX, velocityY);
            }

            this.reset();
            return true;
        } else {
            this.reset();
            return true;
        }
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!this.listener.isMuted() && !this.listener.finished) {
            if (this.listener.stateProvider.isScrollEventsEnabled()) {
                this.listener.scrollTracker.onScroll(e1, distanceX, distanceY);
            }

            this.reset();
            return true;
        } else {
            this.reset();
            return true;
        }
    }

    public boolean onDown(MotionEvent event) {
        if (!this.listener.isMuted() && !this.listener.finished) {
            // Resetting before startPress cancels any press left from an earlier gesture, so at
            // most one PendingPress is held.
            this.reset();
            this.startPress(event);
            if (this.listener.stateProvider.isScrollEventsEnabled()) {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                // Raw coordinates are screen-absolute; the scrollable view is searched from the
                // view found at down.
                this.listener.scrollTracker.onDown(ViewFinder.findScrollableViewAt(this.downView, x, y), event, this.downTime);
            }

            return true;
        } else {
            this.reset();
            return true;
        }
    }

    /**
     * Clears the stored press state for events that belong to a double tap.
     */
    public boolean onDoubleTapEvent(MotionEvent e) {
        this.reset();
        return true;
    }

    public boolean onDoubleTap(MotionEvent event) {
        if (!this.listener.isMuted() && !this.listener.finished) {
            // The view and time come from the stored onDown values, not from this event.
            this.listener.recordTouch(event, new TouchListener.TouchRecord(InteractionEvent.TapType.DOUBLE, this.downView, this.downTime, event.getRawX(), event.getRawY()));
            this.reset();
            return true;
        } else {
            this.reset();
            return true;
        }
    }

    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (!this.listener.isMuted() && !this.listener.finished) {
            // Elapsed time is measured now, at confirmation, not at release; if the timeout were
            // 500 ms, a tap confirmed 600 ms after down gives 600 >= 500 and is LONG.
            if (this.pendingPress != null) {
                this.pendingPress.run();
            }

            this.listener.recordTouch(event, new TouchListener.TouchRecord(this.longPressed ? InteractionEvent.TapType.LONG : InteractionEvent.TapType.SHORT, this.downView, this.downTime, event.getRawX(), event.getRawY()));
            this.reset();
            return true;
        } else {
            this.reset();
            return true;
        }
    }
}
