/*
 * Holds the text and email a user entered, stamped in seconds from the start of the session as a
 * float. This is unlike AudioSample, which uses epoch milliseconds in a long.
 */
package com.lanviza;

/**
 * What a user typed in the feedback form.
 */
public class FeedbackContent {

    private final String text;
    private final String email;
    private final float timestamp;

    /**
     * @param timestamp seconds since the session started
     */
    public FeedbackContent(String text, String email, float timestamp) {
        this.text = text;
        this.email = email;
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public String getEmail() {
        return email;
    }

    public float getTimestamp() {
        return timestamp;
    }
}
