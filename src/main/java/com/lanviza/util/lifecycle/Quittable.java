/*
 * One-way stop for a session part, unlike Muteable's mute, which unmute undoes.
 */
package com.lanviza.util.lifecycle;

/**
 * A part of a session that stops for good when the session ends.
 */
public interface Quittable {

    void quit();
}
