/*
 * Renames the LogListener callbacks: implementers write onLogLine and onReaderFailed. The defaults
 * forward each listener call to these methods with the arguments unchanged.
 */
package com.lanviza.features.logs;

import com.lanviza.modules.logs.LogListener;

/**
 * The engine's name for {@link LogListener}: the readers' calls reach these methods.
 */
public interface LogSink extends LogListener {

    void onLogLine(long time, String level, String tag, String message);

    void onReaderFailed();

    @Override
    default void onNewLog(long time, String level, String tag, String text) {
        onLogLine(time, level, tag, text);
    }

    @Override
    default void onLogFailure() {
        onReaderFailed();
    }
}
