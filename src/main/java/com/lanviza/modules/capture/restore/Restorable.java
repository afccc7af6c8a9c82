/*
 * Gives undo commands a restore() alias; an implementation changes behaviour only by overriding
 * execute or restore.
 */
package com.lanviza.modules.capture.restore;

import com.lanviza.modules.capture.UndoCommand;

/**
 * Undoes one temporary change made to a view for a capture: an {@link UndoCommand} under the name
 * the view renderer uses.
 */
public interface Restorable extends UndoCommand {

    default void restore() {
        execute();
    }
}
