/*
 * A single reverting action, carried out when execute is called.
 */
package com.lanviza.modules.capture;

public interface UndoCommand {

    void execute();

}
