/*
 * Contract for sending one session report; UploadHelper calls upload.
 */
package com.lanviza.reporting.upload;

import com.lanviza.util.report.SessionReport;

/**
 * Sends a session report.
 */
public interface ReportUploader {
    void upload(SessionReport report);
}
