/*
 * An immutable pair. Either field may be null, since the constructor does not check.
 */
package com.lanviza.features.logs;

/**
 * One log line's tag and message.
 */
public class LogEntry {

    public final String tag;
    public final String message;

    public LogEntry(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }
}
