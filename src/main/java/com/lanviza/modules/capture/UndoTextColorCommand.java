/*
 * Snapshots the TextView's full ColorStateList at construction, so execute restores the colors for
 * every state, not only the current one.
 */
package com.lanviza.modules.capture;

import android.content.res.ColorStateList;
import android.widget.TextView;

public class UndoTextColorCommand implements UndoCommand {

    private TextView textView;
    private ColorStateList oldColors;

    public UndoTextColorCommand(TextView textView) {
        this.textView = textView;
        oldColors = textView.getTextColors();
    }

    @Override
    public void execute() {
        textView.setTextColor(oldColors);
    }
}
