/*
 * Deferred step left in the tracker by the prompt's secondary action. When run, it stops the
 * engine, then shows a persistent blinking-dot prompt if canShowFeedback holds or clears the
 * stored handle, and finally empties the tracker's pending slot.
 */
package com.lanviza.engine;

import com.lanviza.platform.ui.Prompts;

class FeedbackPromptRunnable implements Runnable {

    final Prompts.Listener callback;
    final FeedbackPromptCallback owner;

    FeedbackPromptRunnable(FeedbackPromptCallback owner, Prompts.Listener listener) {
        this.owner = owner;
        this.callback = listener;
    }

    @Override
    public void run() {
        owner.tracker.engine.stop();

        if (owner.tracker.engine.canShowFeedback()) {
            // The handle is stored on the engine so that installHooks can redisplay this prompt
            // for a later session instead of creating another.
            owner.tracker.engine.feedbackPrompt = Prompts.showPersistent(owner.activity, Prompts.Type.BLINKING_DOT, callback);
        } else {
            owner.tracker.engine.feedbackPrompt = null;
        }

        owner.tracker.pendingRunnable = null;
    }
}
