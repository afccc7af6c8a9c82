/*
 * Adapter that only delegates: the parent reporter's sendPending and report are exposed under the
 * older engine's method names, and the arguments pass through unchanged.
 */
package com.lanviza.crashhandler;

import com.lanviza.library.net.RestClient;

import java.util.Map;

/**
 * The older engine's names for the crash reporter's two jobs.
 */
public class CrashReporter extends com.lanviza.features.crash.CrashReporter {

    public CrashReporter(RestClient appClient, String filesDirPath) {
        super(appClient, filesDirPath);
    }

    public void uploadStackTraces() {
        sendPending();
    }

    public void uploadStackTrace(String sessionToken, Map<String, String> params) {
        report(sessionToken, params);
    }
}
