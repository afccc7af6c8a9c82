/*
 * Records key presses, touches and button presses on a window while passing the window's callbacks
 * through to the callback that was there before. installTouchCallback finds the view's window and
 * wraps its current callback at most once per window. It returns a muter that toggles the shared
 * mute flag. dispatchKeyEvent and dispatchTouchEvent queue input events unless muted, then
 * delegate. For touches, the view under the finger is found across the window decor views, and
 * touches on hidden views are skipped. When user interactions are enabled, matching down/up text
 * becomes a button-pressed interaction event.
 */
package com.lanviza.utils;

import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lanviza.config.Options;
import com.lanviza.events.Event;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class wraps around {@link android.view.Window#getCallback},
 * records touch and key events and button presses, and forwards every
 * call to the wrapped {@link android.view.Window.Callback}.
 */
public class TouchHelper implements Window.Callback {
    /**
     * Handle for pausing and resuming recording on one installed helper without taking its wrapper
     * off the window.
     */
    public interface TouchHelperMuter {
        void mute();

        void unmute();
    }

    /**
     * Returned when nothing was installed, so callers can call mute and unmute without a null
     * check.
     */
    public final static TouchHelperMuter noopMuter = new TouchHelperMuter() {
        @Override
        public void mute() {
        }

        @Override
        public void unmute() {
        }
    };

    private EventQueue queue;
    private Options options;
    /**
     * The window's callback from before wrapping; the overrides delegate to it and return its
     * result.
     */
    private Window.Callback callback;
    private HiddenViews hiddenViews;

    /**
     * Text of the view hit on the last ACTION_DOWN, compared on ACTION_UP to detect a press. It is
     * null when the down hit no view, because getTextFromView returns null for null, and then the
     * up check is skipped.
     */
    private String textViewOnActionDown;

    private void muteHelper() {
        mute = true;
    }

    private void unmuteHelper() {
        mute = false;
    }

    private void addInputEvent(Map<String, Integer> data) {
        this.queue.add(new Event(Event.EVENT_TYPE_INPUT, data));
    }

    /**
     * While true, key and touch dispatch only forward the event and queue nothing; it is changed
     * only through the muter returned at install.
     */
    private boolean mute = false;

    /**
     * Weak keys let discarded windows be collected. The map keeps a window from being wrapped a
     * second time, which would put a helper around a helper and queue every event twice.
     */
    private final static WeakHashMap<Window, Boolean> installed = new WeakHashMap<Window, Boolean>();

    public static TouchHelperMuter installTouchCallback(View view, EventQueue queue, Options options, HiddenViews hiddenViews) {
        Window window = WindowManagerHelper.getWindowFromView(view);

        // A second call for an already wrapped window gets noopMuter, so muting through it does
        // not affect the helper installed first.
        if (window != null && !installed.containsKey(window)) {
            // The current callback is read before setCallback replaces it; in the other order the
            // helper would wrap itself.
            final TouchHelper helper = new TouchHelper(queue, options, window.getCallback(), hiddenViews);
            installed.put(window, true);
            window.setCallback(helper);

            return new TouchHelperMuter() {
                @Override
                public void mute() {
                    helper.muteHelper();
                }

                @Override
                public void unmute() {
                    helper.unmuteHelper();
                }
            };
        }

        return noopMuter;
    }

    /**
     * Construct new TouchHelper instance around {@code other} callback.
     *
     * @param queue
     * @param options
     * @param other    Window callback.
     * @param hiddenViews
     */
    public TouchHelper(EventQueue queue, Options options, Window.Callback other, HiddenViews hiddenViews) {
        this.queue = queue;
        this.options = options;
        this.callback = other;
        this.hiddenViews = hiddenViews;
    }

    /**
     * Stored under key "t" so touch and key input events can be told apart in the queue.
     */
    private static final int INPUT_TYPE_TOUCH = 0;
    private static final int INPUT_TYPE_KEY = 1;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ( mute )
            return callback.dispatchKeyEvent(event);

        try {
            // Key event data holds t=1, the action and the key code. Any exception is swallowed so
            // that a recording failure never stops the key from reaching the wrapped callback.
            Map<String, Integer> data = new HashMap<String, Integer>(4);
            data.put("t" , INPUT_TYPE_KEY);
            data.put("act", event.getAction());
            data.put("kc", event.getKeyCode());
            addInputEvent(data);
        } catch (Exception ignored) {
        }

        return callback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return callback.dispatchKeyShortcutEvent(event);
    }

    /**
     * Kind codes for user interaction events; in this class only USER_INTERACTION_BUTTON_PRESSED
     * is sent.
     */
    private static final int USER_INTERACTION_SWIPE = 0;
    private static final int USER_INTERACTION_BUTTON_PRESSED = 1;
    private static final int USER_INTERACTION_TABLE_CELL_PRESSED = 2;
    private static final int USER_INTERACTION_CHECKPOINT_REACHED = 3;
    private static final int USER_INTERACTION_UNUSED = 4;
    private static final int USER_INTERACTION_DIALOG_APPEARED = 5;
    private static final int USER_INTERACTION_DIALOG_DISMISSED = 6;
    private static final int USER_INTERACTION_TEXT_FIELD_LOST_FOCUS = 7;

    /**
     * Performs processing of the motion event so we can decide whether
     * to create user interaction or not.
     *
     * @param event
     * @param hitView view component which is hit tested for this motion event
     */
    private void handleHitTest(MotionEvent event, View hitView) {
        // A press is the same text under the finger on down and on up. Down on "OK" stores "OK";
        // up over a view reading "OK" queues a press labelled "OK", while up over "Cancel" queues
        // nothing. Views with no text and no content description give "" both times, so they
        // produce a press labelled "".
        if (event.getAction() == MotionEvent.ACTION_UP
                && textViewOnActionDown != null) {
            String text = ViewUtils.getTextFromView(hitView);

            if (textViewOnActionDown.equals(text)) {
                addButtonPressedEvent(text);
                return;
            }
        }

        // Only ACTION_DOWN replaces the stored text; move and other actions leave it as it was.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            textViewOnActionDown = ViewUtils.getTextFromView(hitView);
    }

    /**
     * This method is invoked when {@link #handleHitTest(android.view.MotionEvent, android.view.View)}
     * finds that the same view was touched on down and up.
     *
     * @param title - should contain string representation of the widget taken from its
     *              title
     */
    private void addButtonPressedEvent(String title) {
        // Unlike input events, the map holds Object values because the label is a String.
        Map<String, Object> data = new HashMap<String, Object>(2);
        data.put("kind", USER_INTERACTION_BUTTON_PRESSED);
        data.put("label", title);

        this.queue.add(new Event(Event.EVENT_TYPE_USER_INTERACTION, data));
    }

    /**
     * Find the view under the event's raw coordinates, searching the window
     * decor views from the last one to the first.
     *
     * @param event
     * @return hit view, or {@code null} if no view is under the point
     */
    private View getHitView(MotionEvent event) {
        // Raw coordinates are screen coordinates, the same space as the getLocationOnScreen checks
        // in hittestView.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        View[] windowDecorViews = WindowManagerHelper.getWindowDecorViews();

        View hitView = null;
        for (int i = 0; i < windowDecorViews.length; i++) {
            // The last decor view in the array is tested first, and the first one containing the
            // point wins.
            int index = windowDecorViews.length - 1 - i;

            View windowDecorView = windowDecorViews[index];

            if ((hitView = ViewUtils.hittestView(windowDecorView, x, y)) != null)
                break;
        }

        return hitView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if ( mute )
            return callback.dispatchTouchEvent(event);

        try {
            View hitView = getHitView(event);

            // If we are hidden, do not record touch event at all
            if (hiddenViews.isHiddenInLayout(hitView)) {
                return callback.dispatchTouchEvent(event);
            }

            float rawX = event.getRawX();
            float rawY = event.getRawY();

            // Scale motion event
            int x = (int) (rawX * options.getVideoScaling());
            // Example: raw (400.7, 800.2) with scaling 0.5 gives (200, 400); the int casts
            // truncate.
            int y = (int) (rawY * options.getVideoScaling());

            Map<String, Integer> data = new HashMap<String, Integer>(4);
            data.put("t", INPUT_TYPE_TOUCH);
            data.put("act", event.getAction());
            data.put("x", x);
            data.put("y", y);
            addInputEvent(data);

            // The touch input event is queued either way; only press detection depends on this
            // option.
            if (options.isUserInteractionsEnabled()) {
                handleHitTest(event, hitView);
            }
        } catch (Throwable e) {
            // Catch all exceptions and forward to callback
            Log.e("TouchHelper", "Exception during dispatch", e);
        }
        // Forward touch callbacks to user callback
        return callback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return callback.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return callback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return callback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return callback.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return callback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return callback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return callback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return callback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        callback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        callback.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        callback.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        callback.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        callback.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        callback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return callback.onSearchRequested();
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        if(Build.VERSION.SDK_INT >= 11) {
            return this.callback.onWindowStartingActionMode(callback);
        }

        return null;
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return callback.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // This two-argument overload delegates without the SDK check used by the one-argument
        // version.
        return this.callback.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if(Build.VERSION.SDK_INT >= 11) {
            callback.onActionModeStarted(mode);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if(Build.VERSION.SDK_INT >= 11) {
            callback.onActionModeFinished(mode);
        }
    }
}
