/*
 * Checks the two log readers against a recording sink. A logcat reader started with a shell
 * command parses one line and passes level, tag and message on. Readers whose source yields
 * nothing usable report failure. The sink's latch lets the test thread wait for a result that
 * arrives on the reader's own thread.
 */
package com.lanviza.modules.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanviza.features.logs.FileLogReader;
import com.lanviza.features.logs.LogSink;
import com.lanviza.features.logs.LogcatReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The readers hand lines and failures to the engine's sink. This machine has no device log: a
 * shell echo stands in for the log command, and the file reader finds no log file.
 */
@RunWith(RobolectricTestRunner.class)
public class LogReaderTest {

    static class Sink implements LogSink {
        /**
         * A single count: the first line or the first failure releases await, and later calls
         * don't change what the test waits on.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String line;
        boolean failed;

        @Override
        public void onLogLine(long time, String level, String tag, String message) {
            line = level + "/" + tag + ":" + message;
            done.countDown();
        }

        @Override
        public void onReaderFailed() {
            failed = true;
            done.countDown();
        }
    }

    @Test
    public void aLineOfThisProcessReachesTheSink() throws Exception {
        Sink sink = new Sink();
        // The echoed line carries this process's own pid, as the test name asks of the line. The
        // expected "D/MyTag:hello" shows that the timestamp and pid are dropped and only level,
        // tag and message are passed on.
        new LogcatReader(sink, "echo 01-02 03:04:05.678 D/MyTag( " + android.os.Process.myPid() + "): hello").start();

        assertTrue(sink.done.await(10, TimeUnit.SECONDS));
        assertEquals("D/MyTag:hello", sink.line);
    }

    @Test
    public void failedReadersReportTheirFailure() throws Exception {
        Sink fileSink = new Sink();
        new FileLogReader(fileSink).start();
        Sink missingCommandSink = new Sink();
        // Three ways to fail: no log file for the file reader, a command path that can't be run,
        // and a bare echo that prints only an empty line. Each must end in onReaderFailed within
        // ten seconds.
        new LogcatReader(missingCommandSink, "/nonexistent/lanviza-reader").start();
        Sink silentSink = new Sink();
        new LogcatReader(silentSink, "echo").start();

        for (Sink sink : new Sink[] {fileSink, missingCommandSink, silentSink}) {
            assertTrue(sink.done.await(10, TimeUnit.SECONDS));
            assertTrue(sink.failed);
        }
    }
}
