/*
 * Parses the first line of a stat file into state, utime, stime and threads; the file is
 * /proc/self/stat unless the package-private constructor gives another. The four values are joined
 * into one string and compared with the previous one, so only changes are queued. Any read or
 * parse failure ends the tick without an event and leaves the last reading as it was.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads this process's /proc stat line and queues event type 14 with its user and system CPU time
 * (clock ticks), thread count and state whenever any of them changed.
 */
public class CpuPerformanceSensor extends BaseSensor {

    private final File stat;
    private String last = null;

    public CpuPerformanceSensor(EventQueue queue) {
        this(queue, new File("/proc/self/stat"));
    }

    /**
     * Package-private; lets code in this package read any file with the same stat layout.
     */
    CpuPerformanceSensor(EventQueue queue, File stat) {
        super(queue);
        this.stat = stat;
    }

    @Override
    public void collect() {
        try {
            String line;
            BufferedReader reader = new BufferedReader(new FileReader(stat));
            try {
                // Only the first line is read. A null line from an empty file makes substring
                // throw, and the catch then reports nothing.
                line = reader.readLine();
            } finally {
                reader.close();
            }

            // The command name in parentheses may hold spaces, so fields are counted after its
            // closing parenthesis: state is field 3, utime 14, stime 15, threads 20.
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            // Take "42 (my app) S 1 …" as an example: lastIndexOf(')') + 2 skips ") ", so
            // fields[0] is "S" (field 3). Field n is then fields[n - 3], which gives indexes 11,
            // 12 and 17.
            String state = fields[0];
            long utime = Long.parseLong(fields[11]);
            long stime = Long.parseLong(fields[12]);
            long threads = Long.parseLong(fields[17]);

            String reading = state + ' ' + utime + ' ' + stime + ' ' + threads;
            if (reading.equals(last)) {
                return;
            }
            last = reading;

            Map<String, Object> values = new HashMap<String, Object>(4);
            values.put(Strings.UTIME, utime);
            values.put(Strings.STIME, stime);
            values.put(Strings.THREADS, threads);
            values.put(Strings.STATE, state);
            getEventQueue().add(new Event(Event.EVENT_TYPE_CPU_INFO, values));
        } catch (Exception e) {
            // no readable stat: nothing to report
        }
    }
}
