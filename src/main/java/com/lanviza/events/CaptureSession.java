/*
 * Collects the timing and flags of one capture and renders them as text. The start time is taken
 * at construction, so the measured time runs from construction to end().
 */
package com.lanviza.events;

/**
 * One capture: the session it belongs to and what happened to it (which provider drew it, whether
 * the screen was empty, whether its upload was encrypted, when it ended).
 */
public class CaptureSession implements CaptureMode {

    private final String sessionToken;
    private final long startTime = System.currentTimeMillis();
    /**
     * Zero until end() is called, and toString leaves out the duration while it is zero.
     */
    private long endTime;
    private Provider provider;
    private boolean empty;
    private boolean encrypted;

    public CaptureSession(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * @return the token of the session the capture belongs to
     */
    public String getSessionToken() {
        return sessionToken;
    }

    @Override
    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    @Override
    public void end() {
        endTime = System.currentTimeMillis();
    }

    public void markEmpty() {
        empty = true;
    }

    public void markEncrypted() {
        encrypted = true;
    }

    @Override
    public String toString() {
        // E.g. provider VIEWS, encrypted, started at 1000 and ended at 1250 gives "capture by
        // VIEWS, encrypted, drawn in 250 ms". A provider never set prints as "null".
        return "capture by " + provider + (empty ? ", empty" : "") + (encrypted ? ", encrypted" : "")
                + (endTime > 0 ? ", drawn in " + (endTime - startTime) + " ms" : "");
    }
}
