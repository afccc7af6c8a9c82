/*
 * Listener for the blinking-dot prompt. The primary action opens the feedback form: with a
 * screenshot capture while a session is active, otherwise through the app-token path. The
 * secondary action opens the plain form and stores a FeedbackPromptRunnable in the tracker's
 * pendingRunnable slot.
 */
package com.lanviza.engine;

import android.app.Activity;

import com.lanviza.platform.ui.Prompts;

class FeedbackPromptCallback implements Prompts.Listener {

    final ActivityLifecycleTracker tracker;
    final Activity activity;

    FeedbackPromptCallback(ActivityLifecycleTracker tracker, Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public void onPrimaryAction() {
        // The session field can be swapped by stopSession, so it is read at tap time and not when
        // the prompt was shown.
        if (tracker.engine.session != null && tracker.engine.session.isActive()) {
            tracker.engine.showFeedbackFormWithCapture();
            return;
        }

        tracker.engine.showFeedbackFormWithToken(activity.getApplicationContext(), tracker.engine.appToken, true);
    }

    @Override
    public void onSecondaryAction() {
        tracker.engine.showFeedbackForm();
        tracker.pendingRunnable = new FeedbackPromptRunnable(this, this);
    }
}
