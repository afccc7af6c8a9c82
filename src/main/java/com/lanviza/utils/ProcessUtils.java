package com.lanviza.utils;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Process lookups through /proc.
 */
public class ProcessUtils {

    /**
     * The ids of all running processes; empty when /proc cannot be listed.
     */
    public static List<String> getAllRunningProcessIds() {
        List<String> pids = new ArrayList<String>();
        String[] names = new File("/proc").list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("\\d+")) {
                    pids.add(name);
                }
            }
        }
        return pids;
    }

    /**
     * A process of the log reader's program, owned by the uid, whose parent is not this process: it
     * was left running by an earlier run of the app.
     */
    public static boolean isLogcatZombiePID(int pid, int uid) {
        String name = null;
        int ppid = -1;
        int owner = -1;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\\s+");
                if (fields.length < 2) {
                    continue;
                }
                if (fields[0].equals("Name:")) {
                    name = fields[1];
                } else if (fields[0].equals("PPid:")) {
                    ppid = Integer.parseInt(fields[1]);
                } else if (fields[0].equals("Uid:")) {
                    owner = Integer.parseInt(fields[1]);
                }
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return logReaderProgram().equals(name) && owner == uid && ppid != android.os.Process.myPid();
    }

    /**
     * @return the ids joined with ",", or null when there is none
     */
    public static String getLogcatZombiePIDS(int uid) {
        List<String> zombies = new ArrayList<String>();
        for (String pid : getAllRunningProcessIds()) {
            if (isLogcatZombiePID(Integer.parseInt(pid), uid)) {
                zombies.add(pid);
            }
        }
        return zombies.isEmpty() ? null : StringUtils.implode(zombies);
    }

    /**
     * True in a process of the app other than its main one, such as a ":remote" service.
     */
    public static boolean isService(Context context) {
        return getServiceName(context) != null;
    }

    /**
     * @return this process's name when it is not the app's main process, else null
     */
    public static String getServiceName(Context context) {
        String processName = getProcessName();
        if (processName == null || processName.isEmpty() || processName.equals(context.getPackageName())) {
            return null;
        }
        return processName;
    }

    private static String getProcessName() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/cmdline"))) {
            // the name ends at the first NUL
            String line = reader.readLine();
            return line == null ? null : line.split("\u0000")[0];
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file name of the program in the log reader's command line.
     */
    private static String logReaderProgram() {
        String program = Strings.LOGCAT_CMDLINE_TIME.trim().split("\\s+")[0];
        return program.substring(program.lastIndexOf('/') + 1);
    }
}
