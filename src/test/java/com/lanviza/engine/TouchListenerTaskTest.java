/*
 * Attaches a TouchListenerTask to a real Robolectric activity, bound to a started Session, an
 * OptionsImpl and the queue. Synthetic gestures and focus changes are dispatched, and the
 * user-interaction events are read back. The task is registered with the session as quittable and
 * muteable, so session.mute() and unmute() reach it. The options object is the one the task holds,
 * so changing it mid-test takes effect at once.
 */
package com.lanviza.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lanviza.config.OptionsImpl;
import com.lanviza.events.Event;
import com.lanviza.modules.capture.ViewFilter;
import com.lanviza.network.sender.EventSender;
import com.lanviza.queue.EventQueue;
import com.lanviza.testing.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The touch listener task on a running Activity's window: taps, scrolls and text field focus become
 * user-interaction events (type 26) of the queue, with the view they hit.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchListenerTaskTest {

    private final EventQueue queue = new EventQueue();
    private final Session session = new Session();
    /**
     * Shared with the task; the last test turns interactions off through this same object.
     */
    private final OptionsImpl options = new OptionsImpl();
    private Activity activity;
    private TouchListenerTask task;

    @Before
    public void setUp() throws Exception {
        // The session is started before the task exists, with the stub server's endpoint and
        // EventSender's constructor as its sender factory.
        session.start("session-token", EventSender::new, StubServer.get().endpoint());
        // Enabled here so the taps and scrolls below are recorded; the last test turns it off
        // again.
        options.setUserInteractionsEnabled(true);
        task = new TouchListenerTask(session, queue, options, new ViewFilter());
        // Registration is what lets session.mute() and session.unmute() silence and restore the
        // task.
        session.addQuittable(task);
        session.addMuteable(task);
        // Built through setup, so the activity is fully started before content is shown.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows the content and runs the task as the engine's timer does. */
    private void show(View content) {
        activity.setContentView(content);
        // The first idle lets the new content lay out before the task looks at the window. The
        // second runs anything the task posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down at the view's centre, moved by dy in steps, lifted; the gesture's time passes. */
    private void swipe(View view, int dy) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The screen coordinates of the view's centre, used as the touch position sent to the
        // decor view.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves 40 ms apart, each a quarter of dy. For dy = -200 the finger is at y - 50,
        // -100, -150 and -200 by 160 ms. With dy = 0 it stays put, which makes a tap.
        for (int step = 1; step <= 4; step++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 40 * step, MotionEvent.ACTION_MOVE, x, y + dy * step / 4f, 0));
        }
        // Lifts at 200 ms at the final offset.
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Runs the main thread's delayed work for a second, so any gesture timing in the task
        // completes before events are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private List<JSONObject> interactions() {
        List<JSONObject> found = new ArrayList<>();
        for (Event event : queue.getPendingEvents()) {
            // Keeps only user-interaction events and returns their data in queue order.
            if (event.getType() == Event.EVENT_TYPE_USER_INTERACTION) found.add(event.getData());
        }
        return found;
    }

    @Test
    public void aTapOnAButtonIsRecordedWithTheButton() throws Exception {
        Button button = new Button(activity);
        button.setText("Send");
        LinearLayout screen = new LinearLayout(activity);
        // A fixed 200 by 100 size gives the button a real centre to tap.
        screen.addView(button, new LinearLayout.LayoutParams(200, 100));
        show(screen);
        // dy = 0 makes this a tap: kind 1, SHORT, with the button's text as label and its class
        // name as view.
        swipe(button, 0);
        List<JSONObject> taps = interactions();
        assertEquals(1, taps.size());
        assertEquals(1, taps.get(0).getInt("kind"));
        assertEquals("SHORT", taps.get(0).getString("tap"));
        assertEquals("Send", taps.get(0).getString("label"));
        assertEquals(Button.class.getName(), taps.get(0).getString("view"));
    }

    @Test
    public void aScrollIsRecordedWithTheScrolledView() throws Exception {
        ScrollView scroll = new ScrollView(activity);
        View content = new View(activity);
        // Content much taller than the screen makes the ScrollView scrollable.
        content.setMinimumHeight(5000);
        scroll.addView(content);
        show(scroll);
        // The finger moves up 200 px. The single event must be kind 0, name the ScrollView and
        // carry at least one sample.
        swipe(scroll, -200);
        List<JSONObject> scrolls = interactions();
        assertEquals(1, scrolls.size());
        assertEquals(0, scrolls.get(0).getInt("kind"));
        assertEquals(ScrollView.class.getName(), scrolls.get(0).getString("view"));
        assertTrue(scrolls.get(0).getJSONArray("samples").length() > 0);
    }

    @Test
    public void aTextFieldLosingFocusIsRecordedButNothingWhileMutedOrWithInteractionsOff() throws Exception {
        EditText name = new EditText(activity);
        EditText mail = new EditText(activity);
        LinearLayout screen = new LinearLayout(activity);
        screen.addView(name, new LinearLayout.LayoutParams(200, 100));
        screen.addView(mail, new LinearLayout.LayoutParams(200, 100));
        show(screen);
        // While muted, neither the focus changes nor the tap on the name field add anything.
        session.mute();
        name.requestFocus();
        mail.requestFocus();
        swipe(name, 0);
        assertTrue(interactions().isEmpty());
        session.unmute();
        // After unmuting, this focus change yields a kind 7 event whose focus is FOCUS_LOST.
        mail.requestFocus();
        assertEquals(7, interactions().get(0).getInt("kind"));
        assertEquals("FOCUS_LOST", interactions().get(0).getString("focus"));
        int recorded = interactions().size();
        // Turning interactions off on the shared options stops recording without re-creating the
        // task.
        options.setUserInteractionsEnabled(false);
        name.requestFocus();
        assertEquals(recorded, interactions().size());
    }
}
