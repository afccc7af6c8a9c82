/*
 * Turns a recorded touch into an event in two steps. The private constructor first writes the
 * shared fields and the -1 time. Each public constructor delegates to it first, so those fields
 * are always there, and then adds its own gesture fields: a scroll's samples, a tap's type and raw
 * point, or a focus change's name. These extras go into the data field after setData has been
 * called with it.
 */
package com.lanviza.events;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.UserInteractionKind;
import com.lanviza.library.json.JSONObject;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;

import org.json.JSONArray;

import java.util.List;

/**
 * A user interaction the touch listener records (type 26): a tap, a scroll or a text field's focus
 * change. Its data holds the {@link UserInteractionKind} number, the view's class and its label (text
 * or description; "*****" for a hidden view or a password field, as in the view tree), and, while
 * the view tree is recorded, the view's node (name, id, place and size). Its time is -1, "not yet":
 * the event queue stamps it with the time given with it.
 */
public class InteractionEvent extends Event {

    public enum TapType { SHORT, LONG, DOUBLE }

    public enum ScrollKind { SCROLL, FLING }

    public enum FocusChange {
        FOCUS_LOST(UserInteractionKind.TEXT_FIELD_LOST_FOCUS),
        /** No kind stands for it: the event has none. */
        FOCUS_GAINED(null);

        /**
         * Null for FOCUS_GAINED, so the private constructor leaves out the "kind" key for that
         * change.
         */
        private final UserInteractionKind kind;

        FocusChange(UserInteractionKind kind) {
            this.kind = kind;
        }
    }

    /**
     * One step of a scroll (the distance moved, in pixels) or a fling (the velocity, in pixels per
     * second), at a time in ms.
     */
    public static class ScrollSample {
        final float x;
        final float y;
        final long time;

        public ScrollSample(float x, float y, long time) {
            this.x = x;
            this.y = y;
            this.time = time;
        }
    }

    /**
     * Kept as a field so the public constructors can add their gesture fields after the private
     * constructor has passed it to setData.
     */
    private final JSONObject data = new JSONObject();

    private InteractionEvent(UserInteractionKind kind, View view, boolean hidden, boolean viewTree) {
        super(EVENT_TYPE_USER_INTERACTION);
        if (kind != null) {
            data.put("kind", kind.getKind());
        }
        data.put("view", view.getClass().getName());
        // Each password flag is tested as its whole bit pattern: the masked input type must equal
        // the constant, not just share a bit with it. A view that is not a TextView is never taken
        // as a password field.
        boolean password = view instanceof TextView
                && ((((TextView) view).getInputType() & ViewUtils.INPUT_TYPE_TEXT_PASSWORD) == ViewUtils.INPUT_TYPE_TEXT_PASSWORD
                || (((TextView) view).getInputType() & ViewUtils.INPUT_TYPE_NUMBER_PASSWORD) == ViewUtils.INPUT_TYPE_NUMBER_PASSWORD);
        // For a hidden view or a password field the text is never read, and the fixed mask goes in
        // its place.
        data.put("label", hidden || password ? "*****" : ViewUtils.getTextFromView(view));
        if (viewTree) {
            ViewNode node = new ViewNode();
            int[] position = new int[2];
            // Screen coordinates, not relative to the parent, written into position[0] and
            // position[1].
            view.getLocationOnScreen(position);
            // Uses Class.toString, so the name carries a "class " prefix, unlike the getName value
            // under the "view" key.
            node.setName(view.getClass().toString());
            node.setId(view.getId());
            node.setX(position[0]);
            node.setY(position[1]);
            node.setWidth(view.getWidth());
            node.setHeight(view.getHeight());
            data.put("node", node);
        }
        setData(data);
        setEventTime(-1);
    }

    public InteractionEvent(View view, List<ScrollSample> samples, ScrollKind kind, boolean hidden, boolean viewTree) {
        // Scrolls and flings are both recorded as SWIPE, and the ScrollKind name added below tells
        // them apart.
        this(UserInteractionKind.SWIPE, view, hidden, viewTree);
        JSONArray steps = new JSONArray();
        // An empty list gives an empty "samples" array. Each step keeps x, y and t exactly as
        // given, so a fling sample (0, 1200, 40) stores a velocity, not a distance.
        for (ScrollSample sample : samples) {
            JSONObject step = new JSONObject();
            step.put("x", sample.x);
            step.put("y", sample.y);
            step.put("t", sample.time);
            steps.put(step);
        }
        data.put("scroll", kind.name());
        data.put("samples", steps);
    }

    public InteractionEvent(View view, TapType type, boolean hidden, boolean viewTree, float rawX, float rawY) {
        this(UserInteractionKind.BUTTON_PRESSED, view, hidden, viewTree);
        data.put("tap", type.name());
        // The raw point as passed in, independent of the view's node position.
        data.put("x", rawX);
        data.put("y", rawY);
    }

    public InteractionEvent(EditText view, FocusChange change, boolean hidden, boolean viewTree) {
        // Reads the enum's kind directly: FOCUS_LOST gives TEXT_FIELD_LOST_FOCUS, and FOCUS_GAINED
        // gives null.
        this(change.kind, view, hidden, viewTree);
        // The focus name is stored even when "kind" is missing, so a gained focus can still be
        // told apart.
        data.put("focus", change.name());
    }
}
