/*
 * Adds one static entry point that passes the files dir and the client straight to the inherited
 * uploadFeedback.
 */
package com.lanviza.features.upload;

import com.lanviza.modules.feedback.FeedbackReporter;
import com.lanviza.platform.http.ApiClient;

/**
 * The running engine's name for {@link FeedbackReporter}: sends what was kept on disk.
 */
public class PendingUploads extends FeedbackReporter {

    public static void uploadAll(String filesDir, ApiClient client) {
        uploadFeedback(filesDir, client);
    }
}
