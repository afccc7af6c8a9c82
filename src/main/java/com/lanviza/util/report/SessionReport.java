/*
 * Immutable pair of session data and token, built only through create and handed to
 * ReportUploader.upload.
 */
package com.lanviza.util.report;

import com.lanviza.engine.SessionInfo;

/**
 * A session's stored data (may be null before any start response) with its token, as a report
 * uploader receives it.
 */
public class SessionReport {
    public final SessionInfo sessionInfo;
    public final String sessionToken;

    /**
     * Private, so create is the only way to build one; neither argument is checked, so both fields
     * may be null.
     */
    private SessionReport(SessionInfo sessionInfo, String sessionToken) {
        this.sessionInfo = sessionInfo;
        this.sessionToken = sessionToken;
    }

    public static SessionReport create(SessionInfo sessionInfo, String sessionToken) {
        return new SessionReport(sessionInfo, sessionToken);
    }
}
