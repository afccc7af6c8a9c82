/*
 * Periodic timer task that keeps touch listeners attached to the app's current root views. On each
 * run, unless muted, quit or no longer recording, it removes the TouchListeners that earlier runs
 * registered in the session's mute and quit sets. It then installs a fresh listener on every root
 * view and registers each new one with the session, so session mute and quit reach it. It queues a
 * LogEvent only when the number of windows with a listener changes.
 */
package com.lanviza.engine;

import android.util.Log;
import android.view.View;

import com.lanviza.Config;
import com.lanviza.config.Options;
import com.lanviza.events.LogEvent;
import com.lanviza.modules.capture.TouchListener;
import com.lanviza.modules.capture.ViewFilter;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.lifecycle.Muteable;
import com.lanviza.util.lifecycle.Quittable;
import com.lanviza.util.view.ViewUtils;

import java.util.TimerTask;

public class TouchListenerTask
        extends TimerTask
        implements Muteable, Quittable {
    final Session session;
    final EventQueue queue;
    final Options options;
    final ViewFilter viewFilter;
    private boolean muted = false;
    private boolean stopped = false;
    /**
     * Window count from the previous run, used to log only when it changes.
     */
    private int windowCount = 0;

    public TouchListenerTask(Session session, EventQueue queue, Options options, ViewFilter viewFilter) {
        this.session = session;
        this.queue = queue;
        this.options = options;
        this.viewFilter = viewFilter;
    }

    /**
     * Returns null if installation throws anything. The state provider reads viewFilter and
     * options on every query, so option changes apply without reinstalling.
     */
    private TouchListener installListener(View view) {
        try {
            return TouchListener.installTouchListener(
                    view, this.queue, new TouchListener.TouchListenerStateProvider() {
                        @Override
                        public boolean isHiddenInLayout(View view) {
                            return viewFilter.isHidden(view);
                        }

                        @Override
                        public boolean isScrollEventsEnabled() {
                            return options.isScrollEventsEnabled();
                        }

                        @Override
                        public boolean isRecordingViewTree() {
                            return options.isRecordingViewTree();
                        }

                        @Override
                        public boolean isUserInteractionsEnabled() {
                            return options.isUserInteractionsEnabled();
                        }

                        @Override
                        public float getVideoScaling() {
                            return options.getVideoScaling();
                        }
                    });
        } catch (Throwable e) {
            Log.w(Config.LOG_TAG, "Cannot install touch listener", e);
            return null;
        }
    }

    @Override
    public void run() {
        if (this.muted || this.stopped || !session.isRecording()) {
            return;
        }

        // Locking the session takes the same monitor as its synchronized listener methods, so no
        // other thread changes those sets between the removals and the additions.
        synchronized (this.session) {
            View[] views = ViewUtils.getRootViews();
            if (null != views) {
                // first remove touch listeners from previous iterations (if any)
                this.session.removeMuteListenersOfType(TouchListener.class);
                this.session.removeQuitListenersOfType(TouchListener.class);
                int count = 0;
                for (View v : views) {
                    TouchListener listener = this.installListener(v);
                    if (null != listener) {
                        // The session's mute state is checked after the old TouchListeners were
                        // removed, so it reflects only the remaining mute listeners. A new
                        // listener joining a muted session starts muted.
                        if (session.isMuted()) {
                            listener.mute();
                        }
                        // add as mute listener, so when session is muted this handler also knows about that.
                        session.addMuteListener(listener);
                        session.addQuitListener(listener);
                        ++count;
                    }
                }
                // E.g. 1 window last run and 2 now queues "Listening touches: 2 windows". Views
                // whose install failed are not counted.
                if (this.windowCount != count) {
                    this.queue.add(new LogEvent(LogEvent.Level.I, "Listening touches: " + count + " windows"));
                }
                this.windowCount = count;
            }
        }
    }

    @Override
    public void mute() {
        this.muted = true;
    }

    @Override
    public void unmute() {
        this.muted = false;
    }

    @Override
    public boolean isMuted() {
        return this.muted;
    }

    @Override
    public void quit() {
        this.stopped = true;
    }
}
