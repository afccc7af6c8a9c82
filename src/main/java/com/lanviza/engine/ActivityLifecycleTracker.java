/*
 * Forwards app and activity lifecycle callbacks into SessionEngine, so that background and
 * foreground drive the engine's timer and muting, and pause and resume reach the dispatcher,
 * activity registry, screenshot task, feedback controller and update dialog. On each resume of an
 * ordinary activity it shows one prompt, chosen from the engine's feedback and session state. When
 * recording was requested with no session, it forces a start and leaves feedbackRunnable to stop
 * it. engine.feedbackPrompt is shared with SessionEngine.installHooks, which redisplays it.
 */
package com.lanviza.engine;

import android.app.Activity;
import android.content.Context;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.events.Event;
import com.lanviza.lifecycle.LifecycleListener;
import com.lanviza.platform.ui.Prompts;

/**
 * Bridges app and activity lifecycle to the engine. pendingRunnable is run on the next resume.
 * feedbackRunnable waits for ProvideFeedbackActivity to resume.
 */
class ActivityLifecycleTracker extends LifecycleListener {

    /**
     * Not cleared after running, so once set it runs on every resume until reset to null.
     */
    Runnable pendingRunnable = null;
    /**
     * Set only in the stop-pending branch, and it clears itself after it runs, so it fires once.
     */
    Runnable feedbackRunnable = null;
    final SessionEngine engine;

    ActivityLifecycleTracker(SessionEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onAppBackground() {
        // Queued and flushed before onBackground may mute the session.
        if (engine.environment.isSessionActive()) {
            engine.eventQueue.addMetaEvent(Event.META_TYPE_APP_IN_BACKGROUND);
            engine.eventQueue.flush();
        }

        // Starts the background timer for an active session and may mute the session, depending on
        // options.
        engine.onBackground();
    }

    @Override
    public void onAppForeground(Context context) {
        // Stops the background timer and runs checkInactivity, which may start a replacement
        // session.
        engine.onForeground();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        engine.dispatcher.onActivityPaused(activity);
        // Every pause hides all prompts; the next resume rebuilds them through the precedence
        // chain.
        Prompts.hideAll();
        engine.activityRegistry.onActivityPaused(activity);

        // The screenshot task exists only after installHooks with video enabled, and stopSession
        // drops it, so null is normal here.
        if (engine.screenshotTask != null) {
            engine.screenshotTask.onActivityPaused();
        }

        if (engine.feedbackController != null) {
            engine.feedbackController.onActivityPaused();
        }

        // A pending update dialog is dismissed on pause and shown again on the next resume.
        if (engine.updateDialog.isPending()) {
            engine.updateDialog.dismiss();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (engine.screenshotTask != null) {
            engine.screenshotTask.onActivityStopped();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        engine.dispatcher.onActivityResumed(activity);
        engine.activityRegistry.onActivityResumed(activity);

        if (engine.screenshotTask != null) {
            engine.screenshotTask.onActivityResumed();
        }

        // Runs after the screenshot task resumes and before the feedback controller is told.
        if (pendingRunnable != null) {
            pendingRunnable.run();
        }

        if (engine.feedbackController != null) {
            engine.feedbackController.onActivityResumed();
        }

        if (engine.updateDialog.isPending()) {
            SessionEngine.logVerbose("Recreating NewVersionDialog onActivityResumed");
            // The second argument tells the dialog whether the app is currently in background.
            engine.updateDialog.show(activity, engine.applicationLifecycle.isAppInBackground());
        }

        // Prompt precedence: form in progress, then pending stop, then stoppable session, then
        // screenshot dot, then a persistent dot only if none exists.
        if (activity instanceof ProvideFeedbackActivity) {
            if (feedbackRunnable != null) {
                feedbackRunnable.run();
            }
        } else {
            // A new callback is built for each resume and bound to this activity.
            final FeedbackPromptCallback callback = new FeedbackPromptCallback(this, activity);

            if (engine.isFeedbackShowing()) {
                Prompts.show(activity, Prompts.Type.TAKE_SCREENSHOT, callback);
            } else if (engine.isStopSessionPending()) {
                // Captured as final so the runnable later anchors its dot to this same activity.
                final Activity suitableAnchor = activity;
                Prompts.show(suitableAnchor, Prompts.Type.SESSION_LOADING, callback);

                // Stored in the shared field so the runnable below can replace it.
                engine.feedbackPrompt = Prompts.showPersistent(suitableAnchor, Prompts.Type.STOP_SESSION, callback);

                // Forced start so a session exists while the feedback activity opens;
                // feedbackRunnable stops it.
                engine.beginWithToken(activity.getApplicationContext(), engine.appToken, true);

                feedbackRunnable = new Runnable() {
                    @Override
                    public void run() {
                        engine.stop();

                        // Checked after stop. When it is false, feedbackPrompt is cleared, so the
                        // last branch may create a fresh dot on a later resume.
                        if (engine.canShowFeedback()) {
                            engine.feedbackPrompt = Prompts.showPersistent(suitableAnchor, Prompts.Type.BLINKING_DOT, callback);
                        } else {
                            engine.feedbackPrompt = null;
                        }

                        feedbackRunnable = null;
                    }
                };
            } else if (engine.canStopSession()) {
                Prompts.show(activity, Prompts.Type.STOP_SESSION, callback);
            } else if (engine.canTakeScreenshot()) {
                Prompts.show(activity, Prompts.Type.BLINKING_DOT, callback);
            } else if (engine.feedbackPrompt == null) {
                // A persistent dot is created only while none is held, so repeated resumes do not
                // stack dots.
                if (engine.canShowFeedback()) {
                    engine.feedbackPrompt = Prompts.showPersistent(activity, Prompts.Type.BLINKING_DOT, callback);
                }
            }
        }
    }

    @Override
    public void onScreenChanged(String screenName) {
        // setScreenName queues an event only when the name differs from the current one.
        engine.setScreenName(screenName);
    }
}
