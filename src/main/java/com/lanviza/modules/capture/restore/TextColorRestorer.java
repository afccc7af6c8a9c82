/*
 * Adds only the Restorable type to UndoTextColorCommand, so restore() runs the parent's execute()
 * for the TextView given at construction.
 */
package com.lanviza.modules.capture.restore;

import android.widget.TextView;

import com.lanviza.modules.capture.UndoTextColorCommand;

/**
 * {@link UndoTextColorCommand} as a {@link Restorable}: puts back the text colours recorded before the text was hidden.
 */
public class TextColorRestorer extends UndoTextColorCommand implements Restorable {

    public TextColorRestorer(TextView view) {
        super(view);
    }
}
