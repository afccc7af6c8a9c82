/*
 * Lets a session part pause and resume recording; isMuted reports the current state.
 */
package com.lanviza.util.lifecycle;

/**
 * A part of a session that can stop recording for a while and start again.
 */
public interface Muteable {

    void mute();

    void unmute();

    boolean isMuted();
}
