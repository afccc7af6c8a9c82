/*
 * Builds the editor's header in code and tracks which colour swatch is chosen. Swatches report
 * taps back through ColorSelectCallback; this layout moves the ring and then passes the colour to
 * the EditorActionBarCallback. Undo, Save and Cancel only forward to that callback, and a weighted
 * spacer pushes them to the right end.
 */
package com.lanviza.activities.feedback.layouts;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The editor's top bar: a swatch per brush colour, then Undo, Save and Cancel. The first swatch
 * starts chosen and matches DrawingPanel's default brush.
 */
public class EditorActionBarLayout extends LinearLayout implements ColorSelectCallback {

    static final int[] COLORS = {DrawingPanel.DEFAULT_COLOR, Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK};
    /**
     * The width and height of each swatch, in pixels.
     */
    private static final int SWATCH_SIZE = 72;

    private final EditorActionBarCallback callback;
    private CircleButton chosen;

    public EditorActionBarLayout(Context context, final EditorActionBarCallback callback) {
        super(context);
        this.callback = callback;
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setBackgroundColor(Color.DKGRAY);

        for (int i = 0; i < COLORS.length; i++) {
            // CircleButton inverts its flag: true here gives the ring of the chosen swatch.
            CircleButton swatch = new CircleButton(context, COLORS[i], i == 0, this);
            if (i == 0) {
                // Stored so that the first colour change can take this swatch's ring away.
                chosen = swatch;
            }
            LayoutParams params = new LayoutParams(SWATCH_SIZE, SWATCH_SIZE);
            // Half a margin on the left, top and bottom and none on the right, so neighbouring
            // swatches sit half a margin apart.
            params.setMargins(FeedbackLayout.MARGIN / 2, FeedbackLayout.MARGIN / 2, 0, FeedbackLayout.MARGIN / 2);
            this.addView(swatch, params);
        }

        View spacer = new View(context);
        this.addView(spacer, new LayoutParams(0, 1, 1f));

        addButton(context, "Undo", new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onUndo();
            }
        });
        addButton(context, "Save", new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSave();
            }
        });
        addButton(context, "Cancel", new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        });
    }

    /**
     * addView gives each button wrap-content size, so the buttons keep their natural width and the
     * spacer takes the rest of the row.
     */
    private void addButton(Context context, String text, OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        this.addView(button);
    }

    /**
     * Called only for a swatch that is not the chosen one; the rings swap to it.
     */
    @Override
    public void colorSelected(View view, int color) {
        if (chosen != null && chosen != view) {
            chosen.toggleSelect();
        }
        // The view must be a CircleButton for this cast to work. For example, with red chosen,
        // tapping green turns red's ring off, stores green, turns green's ring on and passes
        // Color.GREEN on.
        chosen = (CircleButton) view;
        chosen.toggleSelect();
        callback.onColorSelected(color);
    }
}
