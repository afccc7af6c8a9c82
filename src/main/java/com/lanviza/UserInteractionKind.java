/*
 * Each constant carries an explicit number that is not its ordinal. No constant has 4, so
 * DIALOG_APPEARED has ordinal 4 but getKind() returns 5; sending ordinal() would shift every kind
 * from DIALOG_APPEARED on.
 */
package com.lanviza;

/**
 * Kinds of user interaction, with the kind number sent in a user interaction event.
 */
public enum UserInteractionKind {
    SWIPE(0),
    BUTTON_PRESSED(1),
    TABLE_CELL_PRESSED(2),
    CHECKPOINT_REACHED(3),
    DIALOG_APPEARED(5),
    DIALOG_DISMISSED(6),
    TEXT_FIELD_LOST_FOCUS(7);

    private final int kind;

    UserInteractionKind(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }
}
