/*
 * execute detaches the view from its parent; the parent must be a non-null ViewGroup, otherwise
 * the cast or call throws.
 */
package com.lanviza.modules.capture;

import android.view.View;
import android.view.ViewGroup;

public class RemoveViewUndoCommand implements UndoCommand {

    private View view;

    public RemoveViewUndoCommand(View view) {
        this.view = view;
    }

    @Override
    public void execute() {
        final ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
    }
}
