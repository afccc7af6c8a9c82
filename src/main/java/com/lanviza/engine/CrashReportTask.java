/*
 * One-shot timer task that installs CrashHandler again with the engine's listener and a crash path
 * for the current session.
 */
package com.lanviza.engine;

import com.lanviza.features.crash.CrashHandler;
import com.lanviza.features.crash.CrashListener;
import com.lanviza.lifecycle.Environment;
import com.lanviza.utils.common.CrashPaths;

import java.util.TimerTask;

/**
 * Run once, 5 s into a session: installs the crash handler again, so crashes still reach the
 * engine when the app set its own handler after the session began.
 */
class CrashReportTask extends TimerTask {
    private final CrashListener listener;
    private final Environment environment;

    CrashReportTask(CrashListener listener, Environment environment) {
        this.listener = listener;
        this.environment = environment;
    }

    @Override
    public void run() {
        // The path is built from the files directory and the current session's token, so the
        // session must exist when the task runs.
        CrashHandler.install(listener, CrashPaths.getCrashPath(environment.getFilesDir(), environment.getSession().getSessionToken()));
    }
}
