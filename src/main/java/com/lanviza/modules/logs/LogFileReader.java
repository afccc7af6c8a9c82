/*
 * Thread that reads raw binary entries from the kernel log device /dev/log/main, keeps those
 * written by this process and passes each entry's timestamp, level, tag and text to the listener.
 * A one-shot watchdog timer fires two seconds after the device opens; if no read has returned by
 * then, it stops the loop, closes the stream and reports failure. The onLogFailureCalled flag lets
 * the watchdog and the error path together report failure at most once. While muted, the loop
 * sleeps a second at a time instead of reading.
 */
package com.lanviza.modules.logs;

import android.util.Log;

import com.lanviza.Config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogFileReader extends LogReader {

    protected static final String LANVIZA_LOGFILE_READER = "lanviza-logfile-reader";

    public static final String DEV_LOG_MAIN = "/dev/log/main";

    private FileInputStream reader;
    /**
     * Counts every completed read, including entries from other processes; volatile because the
     * watchdog reads it on the timer thread.
     */
    private volatile int logsRead = 0;
    private final AtomicBoolean onLogFailureCalled = new AtomicBoolean(false);

    /**
     * Read buffer size; formatLogFromByteArray treats the bytes of each read as one entry starting
     * at offset 0.
     */
    private final static int MAX_LOG_ENTRY_SIZE = 4*1024;
    /**
     * Bytes 0 to 19 hold the header fields listed above formatLogFromByteArray; the priority byte
     * and the payload begin at 20.
     */
    private final static int HEADER_SIZE = 20;

    /**
     * Indexed by the priority byte: 0 to 2 map to V, 3 to D, 4 to I, 5 to W, 6 to E and 7 to A.
     */
    private final static String[] levels = { "V", "V", "V", "D", "I", "W", "E", "A" };

    public LogFileReader(LogListener listener) {
        super(listener);
        this.setName(LANVIZA_LOGFILE_READER);    /* Change thread name to something more descriptive */
    }

    /**
     * Acts only if nothing was read. If closing the stream makes the read in run throw, the catch
     * there finds the flag already set and does not report a second time.
     */
    private TimerTask deadLogfileTimeTask = new TimerTask() {
        @Override
        public void run() {
        if (logsRead == 0) {
            Log.d(Config.TAG, "Logfile watchdog woke up, and no logs were read");
            quit();
            try {
            reader.close();
            } catch (Throwable e) {
            // ignored
            }
            if (onLogFailureCalled.compareAndSet(false, true)) {
                listener.onLogFailure();
            }
        }
        }
    };

    /**
     * Main reading method for Android log file.
     * Please note that it does make sure it's reading from the same process
     * that runs the instrumentation code.
     *
     * After opening the kernel pipe, it sets a 2-second timer watchdog to ensure that
     * the pipe is indeed sending us logs. If not - it reports a log failure to the listener.
     */
    public void run() {
        Timer timer = null;

        try {
            byte entry[] = new byte[MAX_LOG_ENTRY_SIZE];
            reader = new FileInputStream(DEV_LOG_MAIN);

            timer = new Timer("lanviza-log-watchdog");
            // Scheduled once; a read that returns within 2000 ms raises logsRead above zero, so
            // the watchdog then does nothing.
            timer.schedule(deadLogfileTimeTask, 2000);

            while (!quit) {
                if (mute) {
                    sleep(1000);
                    continue;
                }

                int read = reader.read(entry);
                // End of stream ends the loop; this path closes up without reporting failure.
                if (read < 0) {
                    Log.e(Config.TAG, "Can't read from Android log file ");
                    break;
                }

                logsRead++;
                LogObject log = formatLogFromByteArray(entry, read, myPid);

                if (log != null) {
                    listener.onNewLog(log.timestamp, log.level, log.tag, log.text);
                }

            }

            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    Log.e(Config.TAG,"IOException",e);
                }
            }

            // Cancelled on normal exit so a watchdog that has not yet fired cannot report failure
            // afterwards.
            deadLogfileTimeTask.cancel();
            timer.cancel();

        }
        catch (Throwable e) {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException closeError) {
                    Log.e(Config.TAG,"IOException",closeError);
                }
            }
            if (timer != null) {
                deadLogfileTimeTask.cancel();
                timer.cancel();
            }
            if (onLogFailureCalled.compareAndSet(false, true)) {
                listener.onLogFailure();
            }
        }
    }

    // Log or event entry structure:
    // uint16_t payload_len
    // uint16_t hdr_len
    // int32_t pid
    // int32_t tid
    // int32_t sec
    // int32_t nsec
    // payload[payload_len]

    LogObject formatLogFromByteArray(byte entry[], int length, int expectedMyPid) {

        LogObject data = new LogObject();

        int pid = 0;

        // The pid is a little-endian int32 at bytes 4 to 7: bytes 0x39 0x30 0x00 0x00 give 0x3039,
        // which is 12345.
        pid  =      (entry[4] & 0xff);
        pid  = pid | ((entry[5] & 0xff) << 8);
        pid  = pid | ((entry[6] & 0xff) << 16);
        pid  = pid | ((entry[7] & 0xff) << 24);

        // Entries from other processes are dropped.
        if (pid != expectedMyPid) {
            return null;
        }

        data.pid = "" + pid;
        int sec = 0;
        sec |=     (entry[12] & 0xff);
        sec |= 0 | (entry[13] & 0xff) << 8;
        sec |= 0 | (entry[14] & 0xff) << 16;
        sec |= 0 | (entry[15] & 0xff) << 24;

        int nsec = 0;
        nsec |=     (entry[16] & 0xff);
        nsec |= 0 | (entry[17] & 0xff) << 8;
        nsec |= 0 | (entry[18] & 0xff) << 16;
        nsec |= 0 | (entry[19] & 0xff) << 24;

        // Seconds at bytes 12 to 15 and nanoseconds at bytes 16 to 19 combine into milliseconds:
        // sec 10 and nsec 250000000 give 10250. Multiplying by 1000L makes the sum a long.
        data.timestamp = sec * 1000L + nsec / 1000000L;

        int entry_len = 0;

        // The payload length, a little-endian uint16 at bytes 0 and 1, bounds the NUL searches to
        // the payload end at 20 plus that length.
        entry_len = (entry[0] & 0xff) | ( (entry[1] & 0xff) << 8 );

        // MSG_T
        byte msg_t = entry[20];

        // The payload is a priority byte, then a NUL-terminated tag starting at 21, then
        // NUL-terminated text.
        int tag_off = strpos(entry, 21, 20+entry_len);
        int text_off = strpos(entry, tag_off + 1, 20+entry_len);
        // Without a terminating NUL, the text ends one byte before the end of the bytes read.
        if (text_off == -1) {
            text_off = length - 1;
        }

        // A newline right before the text end is dropped: for a payload text of hi, newline, NUL,
        // the text becomes hi.
        if (text_off > 0) {
            byte bText = entry[text_off - 1];
            if (bText == '\n') {
                text_off--;
            }
        }

        data.tag = new String(entry, 21, tag_off - 21);
        data.text = new String(entry, tag_off + 1, text_off - tag_off - 1);
        // Priorities above 7 fall back to D.
        data.level = msg_t > 7 ? "D" : levels[msg_t];

        return data;
    }

    /**
     * Index of the first zero byte in the half-open range from start to end, or -1.
     */
    private int strpos(byte entry[], int start, int end) {
        for (int i = start; i < end; i++) {
            if (entry[i] == 0) {
                return i;
            }
        }
        return -1;
    }

}
