package com.lanviza.features.logs;

/**
 * The engine's name for {@link com.lanviza.modules.logs.LogcatReader}.
 */
public class LogcatReader extends com.lanviza.modules.logs.LogcatReader implements LogReader {

    /**
     * @param commandLine the options' logcat arguments
     */
    public LogcatReader(LogSink sink, String commandLine) {
        super(sink, commandLine);
    }
}
