/*
 * Adds only the Restorable type to UndoAlphaCommand, so restore() runs the parent's execute() for
 * the view passed to the constructor.
 */
package com.lanviza.modules.capture.restore;

import android.view.View;

import com.lanviza.modules.capture.UndoAlphaCommand;

/**
 * {@link UndoAlphaCommand} as a {@link Restorable}: puts back the alpha recorded before a hidden view was made transparent.
 */
public class ViewAlphaMask extends UndoAlphaCommand implements Restorable {

    public ViewAlphaMask(View view) {
        super(view);
    }
}
