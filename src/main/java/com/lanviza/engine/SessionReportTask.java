/*
 * Timer task that, each time it runs, builds a SessionReport from the engine's current session
 * info and session token and passes it with the uploader to UploadHelper. Both values are read at
 * run time, not when the task is built.
 */
package com.lanviza.engine;

import com.lanviza.core.Engine;
import com.lanviza.reporting.upload.ReportUploader;
import com.lanviza.reporting.upload.UploadHelper;
import com.lanviza.util.report.SessionReport;

import java.util.TimerTask;

class SessionReportTask extends TimerTask {
    private final Engine engine;
    private final ReportUploader uploader;

    SessionReportTask(final ReportUploader uploader, final Engine engine) {
        this.uploader = uploader;
        this.engine = engine;
    }

    @Override
    public void run() {
        final SessionReport sessionReport = SessionReport.create(
                engine.getSessionInfo(),
                engine.getSession().getSessionToken()
        );

        UploadHelper.upload(uploader, sessionReport);
    }
}
