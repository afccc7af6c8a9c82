/*
 * Base thread for the log readers. It holds the listener, the quit and mute flags that subclass
 * run loops poll, and this process's pid and uid, captured at construction. Construction also
 * kills lingering logcat processes that ProcessUtils flags for this uid, before any subclass
 * starts reading. LogObject carries one parsed entry from a subclass parser to the listener.
 */
package com.lanviza.modules.logs;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.util.lifecycle.Muteable;
import com.lanviza.util.lifecycle.Quittable;
import com.lanviza.utils.ProcessUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;

public abstract class LogReader extends Thread implements Muteable, Quittable {

    protected static final String LANVIZA_LOG_READER = "lanviza-log";

    /**
     * Volatile because quit and mute are called from other threads while the reader thread polls
     * the flags.
     */
    protected volatile boolean quit = false;
    protected volatile boolean mute = false;
    protected LogListener listener;
    protected int myPid;
    protected int myUid;

    /**
     * Set by LogcatReader once a line gets past its parser, and used there to decide whether to
     * report failure.
     */
    protected boolean logsEnabled = false;

    public LogReader(LogListener listener) {
        this.listener = listener;
        this.setName(LANVIZA_LOG_READER);    /* Change thread name to something more descriptive */

        this.myPid = android.os.Process.myPid();
        this.myUid = android.os.Process.myUid();

        // Runs on the thread that constructs the reader, not on the reader thread.
        killLogcatZombiesByUidFast(myUid);
    }

    public void quit() {
        quit = true;
    }

    public void mute() {
        mute = true;
    }

    public void unmute() {
        mute = false;
    }

    public boolean isMuted() {
        return mute;
    }

    /**
     * Kills every running logcat zombie process that belongs to the given uid.
     * @param myUid app uid
     */
    private void killLogcatZombiesByUidFast(int myUid) {
        // Checks every running pid with ProcessUtils and sends kill -9 for each match; a failed
        // exec is logged and the loop moves on. Pid strings go through Integer.valueOf, so a
        // non-numeric entry throws out of the constructor.
        for (String pid : ProcessUtils.getAllRunningProcessIds()) {
            if (ProcessUtils.isLogcatZombiePID(Integer.valueOf(pid), myUid)) {
                try {
                    Runtime.getRuntime().exec("kill -9 " + pid);
                } catch (IOException e) {
                    Log.e(Config.TAG, "E", e);
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private void killLogcatZombiesByUid(int myUid) {
        // try to kill all lingering logcat processes

        String zombiePids = ProcessUtils.getLogcatZombiePIDS(myUid);
        if (zombiePids != null) {
            // we found traces of zombie processes
            // let's kill 'em with fire
            String [] pids = zombiePids.split(",");
            for (int i = 0; i < pids.length; i++) {
                try {
                    Runtime.getRuntime().exec("kill -9 " + pids[i]);
                } catch (IOException e) {
                    Log.e(Config.TAG, "E", e);
                }
            }
        }
    }

    /**
     * Parsed entry; timestamp is in milliseconds since the epoch and pid is the process id as a
     * string.
     */
    static class LogObject {
        long    timestamp;
        String  level;
        String  tag;
        String  text;
        String  pid;

        /**
         * SimpleDateFormat formats the long as epoch milliseconds, and the SSSSSS field shows
         * those milliseconds padded to six digits, so 123 ms prints as 000123.
         */
        public String toString() {
            return "LogObject:\n" +
                    "\ttimestamp = " + timestamp + " (" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(timestamp) + ")\n" +
                    "\tlevel = " + level + "\n" +
                    "\ttag = " + tag + "\n" +
                    "\tpid = " + pid + "\n" +
                    "\ttext = " + text;
        }
    }
}
