/*
 * Thread that runs a logcat command as a child process, by default Strings.LOGCAT_CMDLINE_TIME,
 * and parses each output line in logcat's time format with a regular expression. Lines from this
 * process go to the listener, with a timestamp built from the year taken at construction because
 * the line itself has no year. If reading ends without any line having been forwarded or read
 * while muted, the listener gets onLogFailure, on both the normal and the error path.
 */
package com.lanviza.modules.logs;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.utils.Strings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogcatReader extends LogReader {

    protected static final String LANVIZA_LOGCAT_READER = "lanviza-logcat-reader";

    private Pattern pattern = null;
    private InputStreamReader inputStreamReader;
    private final int year;
    /**
     * Compared as text with the pid captured from each line, so the two must match digit for
     * digit.
     */
    private final String pidString;
    private String commandLine = Strings.LOGCAT_CMDLINE_TIME;


    public LogcatReader(LogListener listener) {
        super(listener);
        this.setName(LANVIZA_LOGCAT_READER);    /* Change thread name to something more descriptive */

        Calendar cal = Calendar.getInstance();
        this.year = cal.get(Calendar.YEAR);
        this.pidString = String.valueOf(myPid);
    }

    /**
     * Runs the given logcat command line instead of the default one.
     */
    public LogcatReader(LogListener listener, String commandLine) {
        this(listener);
        this.commandLine = commandLine;
    }

    public void run() {
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(commandLine);

            inputStreamReader = new InputStreamReader(process.getInputStream());

            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            // quit is checked only between lines, so a pending readLine still has to return before
            // the loop stops.
            while (!quit && ((line = bufferedReader.readLine()) != null)) {
                // While muted, lines are read and discarded but still reach the sleep and mark
                // logsEnabled.
                if (!mute) {
                    LogObject logLine = timeLogcatFormat(line, pidString);
                    if (logLine != null) {
                        listener.onNewLog(logLine.timestamp, logLine.level, logLine.tag, logLine.text);
                    } else {
                        // Lines that fail to parse or come from other processes skip the sleep and
                        // do not set logsEnabled.
                        continue;
                    }
                }

                // One-millisecond pause after each counted line.
                sleep(1);

                logsEnabled = true;
            }

            // Failure is reported when no qualifying line was read, here or in the catch path
            // below (for example when the command cannot run).
            if (!logsEnabled) {
                listener.onLogFailure();
            }

            // Ends the logcat child once reading stops.
            process.destroy();

        } catch (Throwable e) {
            if (process != null) {
                process.destroy();
            }
            Log.e(Config.TAG, "Throwable", e);
            if (!logsEnabled) {
                listener.onLogFailure();
            }
        }

        if (inputStreamReader != null) {
            inputStreamReader = null;
        }
    }


    @Override
    public void quit() {
        // Only sets the flag and drops the reader reference; the run loop stops at its next check.
        super.quit();
        if (inputStreamReader != null) {
            inputStreamReader = null;
        }
    }

    // parses a line in logcat's timed format
    LogObject timeLogcatFormat(String line, String myPid) {

        LogObject data = new LogObject();

        // Compiled on first use and reused for later lines.
        if (pattern == null) {
            // Groups: 1 is the MM-dd HH:mm:ss.SSS time, 2 the level letter, 3 the tag, 4 the pid
            // inside the parentheses and 5 the message. Example: in D/MyTag( 1234): hello the
            // level is D, the tag MyTag, the pid 1234 and the text hello.
            pattern = Pattern.compile("^([0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}) (\\w)/([\\s\\w\\.\\-_\\(\\)\\[\\]\\{\\}\\#\\$\\%\\^\\&\\*\\@\\<\\>\\\\\\/\\:]+)\\s*\\(\\s*(\\d+)\\s*\\):\\s?(.*)$");
        }

        Matcher matcher = pattern.matcher(line);
        if (! matcher.matches()) {
            return null;
        }

        data.pid = matcher.group(4);
        if (! data.pid.equals(myPid)) {
            return null;
        }

        // Prefixes the stored year and a dash so the text fits the yyyy-MM-dd pattern used for
        // parsing.
        String timeStamp = year + "-" + matcher.group(1);
        data.timestamp = getTimeStampFromString(timeStamp);
        data.level = matcher.group(2).trim();
        // The tag group allows whitespace, so spaces before the opening parenthesis are captured
        // and trimmed here.
        data.tag = matcher.group(3).trim();
        data.text = matcher.group(5);

        return data;
    }

    private long getTimeStampFromString(String timeStamp) {
        // Parsed in the default time zone; an unparseable string yields 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
        long timestamp = 0;
        try {
            timestamp = format.parse(timeStamp).getTime();
        } catch (Exception e) {
            /* No point in inspecting this exception. */
        }
        return timestamp;
    }

}
