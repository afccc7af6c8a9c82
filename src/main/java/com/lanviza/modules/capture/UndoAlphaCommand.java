/*
 * Records the view's alpha at construction; execute puts that value back, reverting any alpha
 * change made since.
 */
package com.lanviza.modules.capture;

import android.view.View;

public class UndoAlphaCommand implements UndoCommand {

    private View view;
    private float originalAlpha;

    public UndoAlphaCommand(View view) {
        this.view = view;
        this.originalAlpha = view.getAlpha();
    }

    @Override
    public void execute() {
        view.setAlpha(originalAlpha);
    }
}
