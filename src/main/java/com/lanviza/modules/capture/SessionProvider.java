package com.lanviza.modules.capture;

/**
 * Tells a capture sink which session its captures belong to.
 */
public interface SessionProvider {

    /**
     * @return the token of the session a capture started now belongs to; null without one
     */
    String getSessionData();
}
