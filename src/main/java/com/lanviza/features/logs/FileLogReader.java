/*
 * Adds nothing but the LogReader type: the sink goes straight to LogFileReader's constructor.
 */
package com.lanviza.features.logs;

import com.lanviza.modules.logs.LogFileReader;

/**
 * The engine's name for {@link LogFileReader}.
 */
public class FileLogReader extends LogFileReader implements LogReader {

    public FileLogReader(LogSink sink) {
        super(sink);
    }
}
