/*
 * Renders a throwable's printed stack trace into a String by printing into an in-memory writer.
 */
package com.lanviza.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtils {

    /**
     * The whole trace as printStackTrace writes it, causes and suppressed ones included.
     */
    public static String flattenStackTrace(Throwable throwable) {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        throwable.printStackTrace(writer);
        // Flushing before reading ensures everything the PrintWriter buffered has reached the
        // StringWriter.
        writer.flush();
        return text.toString();
    }
}
