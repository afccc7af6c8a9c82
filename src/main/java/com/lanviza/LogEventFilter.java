package com.lanviza;

/**
 * Decides which log lines are recorded.
 */
public interface LogEventFilter {

    /**
     * @return true to record the line, false to drop it
     */
    boolean accept(String level, String tag, String text);
}
