/*
 * Static helper that passes a report straight to the given uploader's upload method and adds
 * nothing else; a null uploader throws NullPointerException before anything is sent.
 */
package com.lanviza.reporting.upload;

import com.lanviza.util.report.SessionReport;

/**
 * Hands a report to its uploader.
 */
public final class UploadHelper {
    private UploadHelper() {
    }

    public static void upload(ReportUploader uploader, SessionReport report) {
        uploader.upload(report);
    }
}
