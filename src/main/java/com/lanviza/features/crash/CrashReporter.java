/*
 * Each report is built as a string map and written to a file named after the session's crash path
 * plus the current time. It is then sent with a callback that removes that file on success.
 * sendPending rebuilds the same map from every leftover file and sends it the same way. In both
 * cases the presence of the session token key picks the endpoint, so a report read back goes where
 * it would have gone at first.
 */
package com.lanviza.features.crash;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RemoveFileUponSuccess;
import com.lanviza.library.net.RestClient;
import com.lanviza.util.common.FileStore;
import com.lanviza.utils.PrefixFilenameFilter;
import com.lanviza.utils.Strings;
import com.lanviza.utils.common.CrashPaths;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends crash reports to the app endpoint. Each report is written to the files dir first and
 * deleted once the service accepts it, so a report that the dying app could not send goes at the
 * next start.
 */
public class CrashReporter {

    private static final String SESSION_TOKEN = "sessionToken";

    private final RestClient client;
    private final String filesDir;

    public CrashReporter(RestClient client, String filesDir) {
        this.client = client;
        this.filesDir = filesDir;
    }

    /**
     * @param sessionToken the crashed session, or null for an anonymous report
     * @param params the app token and what the engine tells of the crash
     */
    public void report(String sessionToken, Map<String, String> params) {
        Map<String, String> report = new HashMap<String, String>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Null values are dropped, so every value stored can be read back as a string.
            if (param.getValue() != null) {
                report.put(param.getKey(), param.getValue());
            }
        }
        if (sessionToken != null) {
            report.put(SESSION_TOKEN, sessionToken);
        }
        // The time suffix keeps two reports for one session from overwriting each other, e.g. the
        // crash path followed by ".1234".
        String path = CrashPaths.getCrashPath(filesDir, sessionToken) + "." + System.currentTimeMillis();
        FileStore.writeEntireFileSafely(new File(path), new JSONObject(report).toString());
        send(report, path);
    }

    /**
     * Sends the reports that earlier runs left in the files dir.
     */
    public void sendPending() {
        String[] names = new File(filesDir).list(new PrefixFilenameFilter(Strings.STACKTRACE_FILENAME_PREFIX));
        // list returns null when the directory is missing or cannot be read.
        if (names == null) {
            return;
        }
        for (String name : names) {
            String path = filesDir + "/" + name;
            try {
                JSONObject json = new JSONObject(FileStore.readFile(path));
                Map<String, String> report = new HashMap<String, String>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Values are read back as strings, matching how report wrote them.
                    report.put(key, json.getString(key));
                }
                send(report, path);
            } catch (Exception e) {
                // A file that cannot be read or parsed is logged and left in place, and the other
                // reports are still sent.
                Log.w(Config.TAG, "Could not read the crash report " + name, e);
            }
        }
    }

    private void send(Map<String, String> report, String path) {
        RemoveFileUponSuccess removeFile = new RemoveFileUponSuccess(path);
        // The token, if report added one, chooses the session endpoint.
        if (report.containsKey(SESSION_TOKEN)) {
            client.addCrashReport(new RequestParams(report), removeFile);
        } else {
            client.addAnonymousCrashReport(new RequestParams(report), removeFile);
        }
    }
}
