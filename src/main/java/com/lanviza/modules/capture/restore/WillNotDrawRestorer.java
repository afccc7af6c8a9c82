/*
 * Adds only the Restorable type to UndoWillNotDrawCommand, so restore() runs the parent's
 * execute() on the view given at construction.
 */
package com.lanviza.modules.capture.restore;

import android.view.View;

import com.lanviza.modules.capture.UndoWillNotDrawCommand;

/**
 * {@link UndoWillNotDrawCommand} as a {@link Restorable}: sets the view's willNotDraw flag back.
 */
public class WillNotDrawRestorer extends UndoWillNotDrawCommand implements Restorable {

    public WillNotDrawRestorer(View view) {
        super(view);
    }
}
