/*
 * Its onDown, onScroll and onFling are fed in gesture order on the main thread; view, downTime and
 * samples hold the open gesture between calls, and scrollEnded, posted on the main looper, closes
 * it after a pause. Every close goes through report.
 */
package com.lanviza.modules.capture;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lanviza.events.InteractionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the steps of one scroll gesture on the scrollable view under the finger and reports them
 * together once the gesture is over: at a fling, at the next touch down, or when no step came for
 * SCROLL_END_MS. Gestures on no scrollable view are not reported. Called on the main thread.
 */
public class ScrollListener {

    static final long SCROLL_END_MS = 300;

    public interface Callback {
        /**
         * @param time when the gesture began (its touch down), in ms
         */
        void onScrollRecorded(View view, List<InteractionEvent.ScrollSample> samples, InteractionEvent.ScrollKind kind, long time);
    }

    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<InteractionEvent.ScrollSample> samples = new ArrayList<>();
    private final Runnable scrollEnded = new Runnable() {
        @Override
        public void run() {
            report(InteractionEvent.ScrollKind.SCROLL);
        }
    };
    private View view;
    private long downTime;

    public ScrollListener(Callback callback) {
        this.callback = callback;
    }

    public void onDown(View scrollable, MotionEvent event, long downTime) {
        // Closes any open gesture first so two gestures' samples never mix; a null scrollable
        // makes this gesture's steps ignored.
        report(InteractionEvent.ScrollKind.SCROLL);
        this.view = scrollable;
        this.downTime = downTime;
    }

    public void onScroll(MotionEvent down, float distanceX, float distanceY) {
        if (view != null) {
            // Times are offsets from the down: a down at 1000 and a step at 1120 give 120.
            samples.add(new InteractionEvent.ScrollSample(distanceX, distanceY, System.currentTimeMillis() - downTime));
            // Re-armed by each step, so the gesture closes 300 ms after its last step.
            handler.removeCallbacks(scrollEnded);
            handler.postDelayed(scrollEnded, SCROLL_END_MS);
        }
    }

    public void onFling(MotionEvent down, float velocityX, float velocityY) {
        if (view != null) {
            // This sample holds velocities, not distances, in the same fields.
            samples.add(new InteractionEvent.ScrollSample(velocityX, velocityY, System.currentTimeMillis() - downTime));
            report(InteractionEvent.ScrollKind.FLING);
        }
    }

    /**
     * Drops the steps not yet reported.
     */
    public void stop() {
        handler.removeCallbacks(scrollEnded);
        samples.clear();
        // Steps that follow are ignored until the next onDown.
        view = null;
    }

    private void report(InteractionEvent.ScrollKind kind) {
        handler.removeCallbacks(scrollEnded);
        if (view != null && !samples.isEmpty()) {
            // A copy, since samples is cleared and reused right after.
            callback.onScrollRecorded(view, new ArrayList<>(samples), kind, downTime);
        }
        samples.clear();
    }
}
