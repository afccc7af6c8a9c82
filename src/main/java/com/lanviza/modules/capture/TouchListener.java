/*
 * Sits between an Android Window and its original Window.Callback, recording user input into an
 * EventQueue while forwarding callbacks to the wrapped one. installTouchListener hooks a window
 * once per decor view, keeping static weak maps from the decor view to the installed view and to
 * the listener, and posts creation of a GestureDetector whose TouchGestureListener turns taps and
 * scrolls into InteractionEvents. Raw touches pass through recordTouch, selected hardware keys and
 * EditText focus changes are queued too, and a ScrollListener callback queues scroll samples. mute
 * suspends recording, and quit restores the original callback, removes the map entries and stops
 * scroll tracking.
 */
package com.lanviza.modules.capture;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanviza.Config;
import com.lanviza.events.Event;
import com.lanviza.events.InteractionEvent;
import com.lanviza.helpers.lifecycle.KeepAlive;
import com.lanviza.util.lifecycle.Muteable;
import com.lanviza.util.lifecycle.Quittable;
import com.lanviza.helpers.view.ViewFinder;
import com.lanviza.helpers.window.ViewUtils;
import com.lanviza.queue.EventQueue;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Subclasses supply findTargetView, the root under which touched views are searched.
 */
public abstract class TouchListener implements Window.Callback, ViewTreeObserver.OnGlobalFocusChangeListener, Muteable, Quittable {
    /**
     * Keys and values are weak, so a decor view can still be collected if quit() is never called.
     * The values are the view given at install time and its listener.
     */
    private static final Map<View, WeakReference<View>> decorViewTargets = new WeakHashMap<>();
    /**
     * Lets a repeat install for the same decor view return the existing listener instead of
     * wrapping the window a second time.
     */
    private static final Map<View, WeakReference<TouchListener>> decorViewListeners = new WeakHashMap<>();
    private final EventQueue eventQueue;
    private final WeakReference<Window> windowRef;
    /**
     * Receives the forwarded calls and supplies their return values, so the app's own handling is
     * preserved.
     */
    private final Window.Callback wrappedCallback;
    /**
     * Package-visible because TouchGestureListener forwards down, scroll and fling events to it.
     */
    ScrollListener scrollTracker;
    private boolean muted = false;
    /**
     * Set by quit and never cleared in this class; TouchGestureListener also reads it.
     */
    boolean finished = false;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    /**
     * Null until the posted installGestureDetector runs; dispatch methods check for null, so early
     * events still get raw recording and forwarding.
     */
    private GestureDetector gestureDetector;
    /**
     * Consulted on every recording, so a change in its answers takes effect at the next event.
     */
    final TouchListenerStateProvider stateProvider;
    private ScrollListener.Callback scrollCallback;

    public TouchListener(EventQueue queue, WeakReference<Window> windowRef, TouchListenerStateProvider stateProvider, Window.Callback callback) {

        // Scroll samples are queued only when both scroll and interaction recording are on and the
        // view is not excluded, stamped with the time passed in rather than the queue time.
        scrollCallback = new ScrollListener.Callback() {
            @Override
            public void onScrollRecorded(View view, List<InteractionEvent.ScrollSample> events, InteractionEvent.ScrollKind screen, long time) {
                if (stateProvider.isScrollEventsEnabled() && stateProvider.isUserInteractionsEnabled()) {
                    if (!ViewFilter.isExcluded(view)) {
                        eventQueue.add(new InteractionEvent(view, events, screen,
                                stateProvider.isHiddenInLayout(view), stateProvider.isRecordingViewTree()), time);
                    }
                }
            }
        };
        scrollTracker = new ScrollListener(scrollCallback);

        // The gesture listener keeps this reference and reads stateProvider, scrollTracker and
        // finished when gestures fire.
        gestureListener = new TouchGestureListener(this);
        this.eventQueue = queue;
        // A null callback is replaced with NO_OP_CALLBACK so forwarding methods never need a null
        // check.
        if (callback != null) {
            this.wrappedCallback = callback;
        } else {
            this.wrappedCallback = NO_OP_CALLBACK;
        }
        this.windowRef = windowRef;
        this.stateProvider = stateProvider;
    }

    /**
     * Queues a raw input event; callers fill the map with t, act and then either x and y or kc.
     */
    private void recordEvent(Map<String, Integer> data) {
        eventQueue.add(new Event(Event.EVENT_TYPE_INPUT, data));
    }

    /**
     * Returns the new listener, or the one already installed for the window's decor view; returns
     * null when no window is found, or when the view has no handler and nothing is installed.
     */
    public static TouchListener installTouchListener(View view, final EventQueue queue, TouchListenerStateProvider stateProvider) {
        final Window window = ViewUtils.findWindow(view, true);
        if (window != null) {
            View decorView = window.getDecorView();
            // A decor view already in the map, or a view with no handler yet, takes the lookup
            // branch, so a window is wrapped at most once.
            if (!decorViewTargets.containsKey(decorView) && view.getHandler() != null) {
                final WeakReference<Window> windowHolder = new WeakReference<>(window);
                final TouchListener listener;
                listener = new TouchListener(queue, windowHolder, stateProvider, window.getCallback()) {
                    @Override
                    protected View findTargetView() {
                        // Looks the target up through the weak maps on every call, so it returns
                        // null once the view is collected or quit has removed the entry.
                        Window window = windowHolder.get();
                        if (window != null) {
                            View decorView = window.getDecorView();
                            WeakReference<View> targetRef = decorViewTargets.get(decorView);
                            View target = targetRef != null ? targetRef.get() : null;
                            if (target != null && target.getHandler() != null) {
                                // On every lookup with a live attached target, posts KeepAlive
                                // tasks carrying the target and the window, delayed 2000 ms on the
                                // target's handler.
                                target.postDelayed(new KeepAlive<>(target), 2000L);
                                target.postDelayed(new KeepAlive<>(window), 2000L);
                            }

                            return target;
                        }

                        return null;
                    }


                };
                // Registering the decor view here makes later installs for this window take the
                // lookup branch.
                decorViewTargets.put(window.getDecorView(), new WeakReference<>(view));
                decorViewListeners.put(window.getDecorView(), new WeakReference<>(listener));
                // Replacing the callback routes the window's input through this listener; the
                // previous callback was captured as wrappedCallback in the constructor.
                window.setCallback(listener);
                // Lets onGlobalFocusChanged see focus moves within this view tree.
                view.getViewTreeObserver().addOnGlobalFocusChangeListener(listener);

                try {
                    if (view.getHandler() != null) {
                        // The detector is created on a later pass of the view's handler; until
                        // then only raw touch recording happens.
                        view.post(new Runnable() {
                            public void run() {
                                listener.installGestureDetector(window.getContext().getApplicationContext());
                            }
                        });
                    } else {
                        Log.w(Config.LOG_TAG, "Can't listen gestures due to handler being not ready yet on window: " + window.toString());
                    }
                } catch (Throwable throwable) {
                    Log.w(Config.LOG_TAG, "Can't listen gestures for window: " + window.toString());
                }

                return listener;
            } else {
                // Returns the listener already registered for this decor view, or null if none is
                // registered or it has been collected.
                WeakReference<TouchListener> installed = window != null ? decorViewListeners.get(window.getDecorView()) : null;
                return installed != null ? installed.get() : null;
            }
        } else {
            return null;
        }
    }

    /**
     * Used when the window had no callback: each dispatch reports not handled, each factory
     * returns null and each notification does nothing.
     */
    private static final Window.Callback NO_OP_CALLBACK = new Window.Callback() {
        public boolean dispatchKeyEvent(KeyEvent event) {
            return false;
        }

        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return false;
        }

        public boolean dispatchTouchEvent(MotionEvent event) {
            return false;
        }

        public boolean dispatchTrackballEvent(MotionEvent event) {
            return false;
        }

        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return false;
        }

        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return false;
        }

        @Nullable
        public View onCreatePanelView(int featureId) {
            return null;
        }

        public boolean onCreatePanelMenu(int featureId, @NonNull Menu menu) {
            return false;
        }

        public boolean onPreparePanel(int featureId, @Nullable View view, @NonNull Menu menu) {
            return false;
        }

        public boolean onMenuOpened(int featureId, @NonNull Menu menu) {
            return false;
        }

        public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item) {
            return false;
        }

        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        }

        public void onContentChanged() {
        }

        public void onWindowFocusChanged(boolean hasFocus) {
        }

        public void onAttachedToWindow() {
        }

        public void onDetachedFromWindow() {
        }

        public void onPanelClosed(int featureId, @NonNull Menu menu) {
        }

        public boolean onSearchRequested() {
            return false;
        }

        public boolean onSearchRequested(SearchEvent event) {
            return false;
        }

        @Nullable
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return null;
        }

        @Nullable
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return null;
        }

        public void onActionModeStarted(ActionMode mode) {
        }

        public void onActionModeFinished(ActionMode mode) {
        }
    };


    /**
     * Searches from the subclass's target view using raw screen coordinates truncated to int, so
     * 120.7 becomes 120.
     */
    View findViewAt(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        return ViewFinder.findViewAt(this.findTargetView(), x, y);
    }

    /**
     * With a TouchRecord from the gesture listener, queues an InteractionEvent at the record's
     * time; with null, as from dispatchTouchEvent, it finds the view itself and queues a raw input
     * event with scaled coordinates. Nothing is queued when no view is found.
     */
    final void recordTouch(MotionEvent event, TouchListener.TouchRecord record) {
        try {
            View view = record != null ? record.getView() : this.findViewAt(event);
            if (view != null) {
                // An excluded view turns a tap record into the raw path, so only the action and
                // scaled coordinates are kept.
                if (ViewFilter.isExcluded(view)) {
                    record = null;
                }
                // A tap record with interactions disabled matches neither branch and is dropped.
                if (record != null && stateProvider.isUserInteractionsEnabled()) {
                    eventQueue.add(new InteractionEvent(view, record.getType(), stateProvider.isHiddenInLayout(view), stateProvider.isRecordingViewTree(), record.getRawX(), record.getRawY()), record.getTime());
                } else if (record == null) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    // For example raw 200.0 with scaling 0.5 gives 100; the int cast truncates
                    // toward zero.
                    int x = (int) (rawX * stateProvider.getVideoScaling());
                    int y = (int) (rawY * stateProvider.getVideoScaling());

                    Map<String, Integer> data = new HashMap<>(4);
                    // t is 0 for touch input, while dispatchKeyEvent uses 1.
                    data.put("t", 0);
                    data.put("act", Integer.valueOf(event.getAction()));
                    data.put("x", Integer.valueOf(x));
                    data.put("y", Integer.valueOf(y));
                    recordEvent(data);
                }
            }
        } catch (Throwable e) {
            // Caught and logged so a recording failure never reaches the caller's dispatch.
            Log.w(Config.LOG_TAG, "TouchListener Exception: ", e);
        }

    }

    public boolean isMuted() {
        return this.muted;
    }

    public void mute() {
        this.muted = true;
    }

    public void unmute() {
        this.muted = false;
    }

    /**
     * finished is set first, so events arriving during teardown are only forwarded. Removing the
     * map entries lets a later install hook the same window again; the focus listener goes too.
     */
    public void quit() {
        this.finished = true;
        Window window = this.windowRef.get();
        if (window != null) {
            // Restores the callback captured at construction, which is NO_OP_CALLBACK if the
            // window had none.
            window.setCallback(this.wrappedCallback);
            window.getDecorView().getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
            decorViewTargets.remove(window.getDecorView());
            decorViewListeners.remove(window.getDecorView());
        }

        if (scrollTracker != null) {
            // Tells the scroll tracker to stop as part of teardown.
            scrollTracker.stop();
        }
        if (gestureDetector != null) {
            gestureDetector.setOnDoubleTapListener(null);
            // setContextClickListener exists only from API 23, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gestureDetector.setContextClickListener(null);
            }
        }
    }

    /**
     * Root view searched by findViewAt; may return null, in which case the view search starts from
     * null.
     */
    protected abstract View findTargetView();

    /**
     * Runs from the post in installTouchListener; the detector's own long press is turned off
     * because TouchGestureListener classifies long taps from elapsed time through PendingPress.
     */
    public void installGestureDetector(Context context) {
        GestureDetector detector = new GestureDetector(context.getApplicationContext(), gestureListener);
        gestureDetector = detector;
        detector.setOnDoubleTapListener(gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!this.muted && !this.finished) {
            // Only these key codes are recorded; any other key, or any key while muted or
            // finished, is forwarded without recording.
            int[] recordedKeys = new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MOVE_HOME,
                    KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_ALL_APPS};

            // On a match the key is recorded once and forwarded at once, ending the scan.
            for (int vk : recordedKeys) {
                if (vk == event.getKeyCode()) {
                    try {
                        Map<String, Integer> data = new HashMap<>(4);
                        data.put("t", 1);
                        data.put("act", Integer.valueOf(event.getAction()));
                        data.put("kc", Integer.valueOf(event.getKeyCode()));
                        this.recordEvent(data);
                    } catch (Exception e) {
                    }

                    return this.wrappedCallback.dispatchKeyEvent(event);
                }
            }
        }

        return this.wrappedCallback.dispatchKeyEvent(event);
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.wrappedCallback.dispatchKeyShortcutEvent(event);
    }


    /**
     * Only EditText views are recorded, and a focus loss is queued before the matching gain.
     * Nothing is recorded while muted, after quit() or with interactions off, as with touches.
     */
    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (this.muted || this.finished || !stateProvider.isUserInteractionsEnabled()) {
            return;
        }
        if (oldFocus instanceof EditText) {
            eventQueue.add(new InteractionEvent((EditText) oldFocus, InteractionEvent.FocusChange.FOCUS_LOST,
                    stateProvider.isHiddenInLayout(oldFocus), stateProvider.isRecordingViewTree()));
        }
        if (newFocus instanceof EditText) {
            eventQueue.add(new InteractionEvent((EditText) newFocus, InteractionEvent.FocusChange.FOCUS_GAINED,
                    stateProvider.isHiddenInLayout(newFocus), stateProvider.isRecordingViewTree()));
        }
    }

    /**
     * Every event is recorded raw before it reaches the gesture detector, which may add tap
     * records through TouchGestureListener; both happen before the wrapped callback sees the
     * event.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!this.muted && !this.finished) {
            try {
                this.recordTouch(event, null);
                if (this.gestureDetector != null) {
                    this.gestureDetector.onTouchEvent(event);
                }
            } catch (Throwable t) {
                // Errors are logged, not thrown, so the wrapped callback still receives the event.
                Log.e(Config.LOG_TAG, "Exception during TouchListener dispatch", t);
            }

            // The wrapped callback's result is returned unchanged, so recording never consumes an
            // event.
            return this.wrappedCallback.dispatchTouchEvent(event);
        } else {
            return this.wrappedCallback.dispatchTouchEvent(event);
        }
    }

    public boolean dispatchTrackballEvent(MotionEvent event) {
        return this.wrappedCallback.dispatchTrackballEvent(event);
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (!this.muted && !this.finished) {
            // GestureDetector.onGenericMotionEvent exists only from API 23, so older devices only
            // forward.
            if (this.gestureDetector != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.gestureDetector.onGenericMotionEvent(event);
            }

            return this.wrappedCallback.dispatchGenericMotionEvent(event);
        } else {
            return this.wrappedCallback.dispatchGenericMotionEvent(event);
        }
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.wrappedCallback.dispatchPopulateAccessibilityEvent(event);
    }

    public View onCreatePanelView(int featureId) {
        return this.wrappedCallback.onCreatePanelView(featureId);
    }

    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return this.wrappedCallback.onCreatePanelMenu(featureId, menu);
    }

    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return this.wrappedCallback.onPreparePanel(featureId, view, menu);
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        return this.wrappedCallback.onMenuOpened(featureId, menu);
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return this.wrappedCallback.onMenuItemSelected(featureId, item);
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        this.wrappedCallback.onWindowAttributesChanged(attrs);
    }

    public void onContentChanged() {
        this.wrappedCallback.onContentChanged();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        this.wrappedCallback.onWindowFocusChanged(hasFocus);
    }

    public void onAttachedToWindow() {
        this.wrappedCallback.onAttachedToWindow();
    }

    public void onDetachedFromWindow() {
        this.wrappedCallback.onDetachedFromWindow();
    }

    public void onPanelClosed(int featureId, Menu menu) {
        this.wrappedCallback.onPanelClosed(featureId, menu);
    }

    public boolean onSearchRequested() {
        return this.wrappedCallback.onSearchRequested();
    }

    public boolean onSearchRequested(SearchEvent event) {
        // Below API 23 this overload is not forwarded and reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return this.wrappedCallback.onSearchRequested(event);
        } else {
            return false;
        }
    }

    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // Below API 23 the typed overload is not forwarded and returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return this.wrappedCallback.onWindowStartingActionMode(callback, type);
        } else {
            return null;
        }
    }

    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return this.wrappedCallback.onWindowStartingActionMode(callback);
        } else {
            return null;
        }
    }

    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        // The wrapped call exists only from API 24, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.wrappedCallback.onProvideKeyboardShortcuts(data, menu, deviceId);
        }

    }

    public void onPointerCaptureChanged(boolean hasCapture) {
        // Forwarded only from API 26, where this callback method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.wrappedCallback.onPointerCaptureChanged(hasCapture);
        }

    }

    public void onActionModeStarted(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.wrappedCallback.onActionModeStarted(mode);
        }

    }

    public void onActionModeFinished(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.wrappedCallback.onActionModeFinished(mode);
        }

    }

    /**
     * Carries one tap for recordTouch: its type, the view and time from the gesture's down, and
     * the raw coordinates of the confirming event.
     */
    static class TouchRecord {
        private InteractionEvent.TapType type;
        private View view;
        private long time;
        private float rawX;
        private float rawY;

        public TouchRecord(InteractionEvent.TapType type, View view, long time, float rawX, float rawY) {
            this.type = type;
            this.view = view;
            this.time = time;
            this.rawX = rawX;
            this.rawY = rawY;
        }

        public InteractionEvent.TapType getType() {
            return this.type;
        }

        public View getView() {
            return this.view;
        }

        public long getTime() {
            return this.time;
        }

        public float getRawX() {
            return this.rawX;
        }

        public float getRawY() {
            return this.rawY;
        }
    }

    /**
     * Implemented by PendingPress so the gesture listener can cancel a pending long-press check on
     * reset.
     */
    interface CancellableTask extends Runnable {
        void cancel();
    }

    /**
     * Queried at each recording; getVideoScaling multiplies raw touch coordinates, and the two
     * enable flags gate interaction and scroll events.
     */
    public interface TouchListenerStateProvider {
        float getVideoScaling();

        boolean isUserInteractionsEnabled();

        boolean isScrollEventsEnabled();

        boolean isHiddenInLayout(View view);

        boolean isRecordingViewTree();
    }
}
