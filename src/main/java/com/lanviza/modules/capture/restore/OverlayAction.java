/*
 * Adds nothing to RemoveViewUndoCommand but the Restorable type, so restore() runs the parent's
 * execute() on the view given at construction.
 */
package com.lanviza.modules.capture.restore;

import android.view.View;

import com.lanviza.modules.capture.RemoveViewUndoCommand;

/**
 * {@link RemoveViewUndoCommand} as a {@link Restorable}: removes the mask view inserted above a view from its parent.
 */
public class OverlayAction extends RemoveViewUndoCommand implements Restorable {

    public OverlayAction(View view) {
        super(view);
    }
}
