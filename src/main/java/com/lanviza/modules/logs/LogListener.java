/*
 * Receives each log entry as time, level, tag and text, and a signal that reading logs failed.
 */
package com.lanviza.modules.logs;

public interface LogListener {
    public void onNewLog(long time, String level, String tag, String text);
    public void onLogFailure();
}
