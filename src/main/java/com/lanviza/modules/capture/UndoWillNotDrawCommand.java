/*
 * execute sets the view's willNotDraw flag to true, marking it as doing no drawing of its own.
 */
package com.lanviza.modules.capture;

import android.view.View;

public class UndoWillNotDrawCommand implements UndoCommand {

    private View view;

    public UndoWillNotDrawCommand(View view) {
        this.view = view;
    }

    @Override
    public void execute() {
        view.setWillNotDraw(true);
    }
}
