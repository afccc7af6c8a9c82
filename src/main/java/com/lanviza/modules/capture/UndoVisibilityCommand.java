/*
 * Captures the view's visibility constant at construction; execute restores it, reverting any
 * later hiding or showing.
 */
package com.lanviza.modules.capture;

import android.view.View;

public class UndoVisibilityCommand implements UndoCommand {

    private View view;
    private int visibility;

    public UndoVisibilityCommand(View view) {
        this.view = view;
        this.visibility = view.getVisibility();
    }

    @Override
    public void execute() {
        view.setVisibility(visibility);
    }
}
