package com.lanviza;

/**
 * App hook handed to the feedback form.
 */
public interface FeedbackVerifier {
}
