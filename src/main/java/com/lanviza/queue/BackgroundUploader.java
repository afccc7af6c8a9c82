/*
 * Uploads event files named "lanviza-events.<token>.<n>" from the app files dir, oldest
 * modification time first, one file per step on a dedicated HandlerThread. Each step takes the
 * head of the queue. An anonymous token starts a server session, renames that session's files to
 * the new token and posts the next step. A named token whose endpoint is not yet cached is resumed
 * to learn it; the file is put back at the head and the step runs again. A cached endpoint
 * receives addEvents, and on success the file is deleted and the next step posted. Every failure
 * path sets the error flag and posts nothing, which ends the chain.
 */
package com.lanviza.queue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.engine.SessionAsset;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.NetworkStatus;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;
import com.lanviza.utils.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/***
 *
 * Uploads event files left on disk.
 *
 * For every event file on the queue, do:
 *    1. Find out if it's an anonymous or named session
 *    1a. If anonymous - start a session with the SessionAsset and
 *        rename the queued files of that session with the received token
 *    1b. If named - resume the session to learn its endpoint
 *
 *   2. Send the file's events to the endpoint (addEvents)
 *
 * */


public class BackgroundUploader {

    /**
     * Upload queue; index 0 is the next file. Mutations in uploadNextFile and the handlers are
     * wrapped in the lock.
     */
    private Vector<File> filesToUpload = new Vector<File>();
    /**
     * Bytes queued at the last refresh, minus any anonymous files deleted after a failed start
     * session.
     */
    private long totalBytesToUpload = 0;
    /**
     * Increased by each file's length after a successful send; reset to 0 by refreshFileList.
     */
    private long totalBytesUploaded = 0;
    private final Object lock = new Object();
    /**
     * Set by any failed step; nothing in this class clears it.
     */
    private boolean error = false;
    /**
     * Captured once at construction and sent with every anonymous start-session request.
     */
    private JSONObject deviceData = null;
    private AppStateProvider provider;
    private File persistentPath;
    /**
     * Created only when the files dir is non-null; start() posts through it, so it needs that dir.
     */
    private Handler handler;

    public BackgroundUploader(Context context, AppStateProvider provider) {
        this.deviceData = provider.getDeviceData();
        this.provider = provider;
        persistentPath = context.getFilesDir();

        Log.d(Config.TAG, "BackgroundUploader: persistentPath=" + persistentPath);
        if (persistentPath == null) {
            return;
        }

        refreshFileList();

        // Every run of uploadNextFile executes on this thread's looper, so steps never overlap on
        // the handler.
        HandlerThread thread = new HandlerThread("lanviza-background-uploader", 1);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public int getFilesCount() {
        return this.filesToUpload.size();
    }

    public long getTotalBytesUploaded() {
        return totalBytesUploaded;
    }

    public long getTotalBytesToUpload() {
        return totalBytesToUpload;
    }

    public void start() {
        // The first step waits 2000 ms; later steps are posted by the response handlers, so one
        // call drives the whole queue.
        handler.postDelayed(uploadNextFile, 2000);
    }

    /**
     * Sorts ascending by modification time, oldest first. It compares explicitly instead of
     * subtracting longs and casting, which could overflow an int.
     */
    private Comparator<File> compareByLastModified = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            long aModified = a.lastModified();
            long bModified = b.lastModified();
            return aModified < bModified ? -1 : (aModified == bModified ? 0 : 1);
        }
    };

    /**
     * Sorts in place and returns the same array; if sorting throws, the files are logged and
     * returned in their existing order.
     */
    private File[] sortByModificationTime(File[] files) {
        try {
            Arrays.sort(files, compareByLastModified);
        } catch (Exception e) {
            Log.e(Config.TAG, "Exception while sorting these files:");
            for (File f : files) {
                Log.e(Config.TAG, "     " + f.getAbsolutePath() + " @ " + f.lastModified());
            }
        }
        return files;
    }

    /**
     * Rebuilds the queue from "lanviza-events*" files and resets both byte counters. If
     * listFiles returns null, the old list is kept.
     */
    private void refreshFileList() {
        File[] files = persistentPath.listFiles(new PrefixFilenameFilter("lanviza-events"));

        if (files == null) {
            return;
        }

        File[] sortedFiles = sortByModificationTime(files);

        filesToUpload = new Vector<File>();
        long totalWaitingToBeSent = 0l;

        // Queue the files
        for (File file : sortedFiles) {
            Log.d(Config.TAG, "Found file: " + file + ": " + file.length() + " bytes");
            totalWaitingToBeSent += file.length();
            filesToUpload.add(file);
        }

        Log.v(Config.TAG, "Total of " + totalWaitingToBeSent + " bytes are waiting to be sent");
        totalBytesUploaded = 0;
        totalBytesToUpload = totalWaitingToBeSent;
    }

    public boolean isDone() {
        // Becomes true as soon as the last file is taken off the queue, which can be before its
        // upload finishes.
        return filesToUpload.size() == 0;
    }

    public boolean isError() {
        return error;
    }

    /**
     * Example: ".../lanviza-events.abc.3" gives "abc", and
     * ".../lanviza-events.anonymous-1500.0" gives "anonymous-1500". Returns null if there is no
     * prefix or no '.' after the token.
     */
    private String getTokenFromFilename(File file) {
        // Including the '/' makes the prefix match only at the start of a file name, and
        // lastIndexOf uses the last such name in the path.
        String needle = "/lanviza-events.";
        String path = file.getAbsolutePath();
        int start = path.lastIndexOf(needle);
        if (start >= 0) {
            start += needle.length();
            int end = path.indexOf('.', start);
            // start is always positive here, so end is either -1 (no dot after the token, e.g.
            // ".../lanviza-events.abc") or the dot's index.
            if (end > 0) {
                return path.substring(start, end);
            }
        }

        Log.e(Config.TAG, "Could not parse token from " + Strings.clean(path));
        return null;
    }

    // A map of all token => endpoint
    private HashMap<String, String> tokenToEndpoint = new HashMap<String, String>();

    private class OnFileSentHandler extends AsyncHttpResponseHandler {

        private File file;

        public OnFileSentHandler(File file) {
            this.file = file;
        }

        @Override
        public void onSuccess(String response) {
            Log.d(Config.TAG, "Success sending events to server, continuing to next file in queue");
            super.onSuccess(response);

            // Counted before the delete because File.length() returns 0 for a file that no longer
            // exists.
            totalBytesUploaded += file.length();

            file.delete();

            // Continues the chain; only a successful send posts the next file.
            handler.postDelayed(uploadNextFile, 1);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            Log.e(Config.TAG, "Could not send " + Strings.clean(file.getAbsolutePath()) + " to server endpoint");
            // Qualified because the parameter named error hides the field.
            BackgroundUploader.this.error = true;
        }
    }

    // Handle the case where an anonymous session is started and we will associate
    // all offline events with the recently granted sessionToken
    private class StartSessionHandler extends AsyncHttpResponseHandler {

        private String anonymousToken;

        public StartSessionHandler(String anonymousToken) {
            this.anonymousToken = anonymousToken;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.v(Config.TAG, "Background uploader start session received");

            try {
                JSONObject json = new JSONObject(response);
                // A missing "status" key makes getString throw, which the JSONException catch
                // turns into the error flag.
                String status = json.getString("status");

                if (status != null && status.equals("ok")) {
                    String sessionToken = json.getString("sessionToken");
                    // Renaming before posting means the head of the queue, the re-queued anonymous
                    // file, now carries the server token, so the next step takes the named path
                    // and resumes that session.
                    renameFilesToUpload(sessionToken);
                    handler.post(uploadNextFile);

                } else if (status != null && status.equals("fail")) {

                    Log.i(Config.TAG, "Background uploader will not start a session");

                    // On error code 101, clear the anonymous files
                    if (json.getInt("code") == 101)
                    {
                        deleteAllAnonymousFiles();
                    }

                    error = true;

                } else {
                    Log.e(Config.TAG, "Background uploader could not connect to server to start a session");
                    error = true;
                }
            } catch (JSONException e) {
                Log.e(Config.TAG, "Background uploader could not parse json" + e);
                error = true;
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            Log.e(Config.TAG, "Could not start session");
            BackgroundUploader.this.error = true;
        }

        /**
         * Matches "anonymous" anywhere in a name, so files of every anonymous session are deleted
         * from disk and dropped from the queue, not only this token's.
         */
        private void deleteAllAnonymousFiles() {

            int filesSize = 0;
            int filesCount = 0;

            synchronized (lock) {
                Iterator<File> iterator = filesToUpload.iterator();
                while (iterator.hasNext()) {
                    File currFile = iterator.next();
                    if (currFile.getName().contains("anonymous")) {
                        filesSize += currFile.length();
                        filesCount++;
                        currFile.delete();
                        iterator.remove();
                    }
                }
            }

            Log.d(Config.TAG, filesCount + " files was deleted (total size : " + filesSize + ")");
            // Counts only the deleted files, so the progress totals stay consistent with what
            // remains queued.
            totalBytesToUpload -= filesSize;
        }

        /**
         * Example: "lanviza-events.anonymous-1500.3" becomes "lanviza-events.S.3". Each entry
         * is replaced at the same index, so the queue order is kept.
         */
        private void renameFilesToUpload(String serverToken) {
            Log.v(Config.TAG, "Associating anonymous token " + Strings.clean(anonymousToken) + " with server token " + Strings.clean(serverToken));

            synchronized (lock) {
                // Update them on the queue
                String prefix = "lanviza-events." + anonymousToken + ".";
                // Only names starting with "lanviza-events.<anonymousToken>." match, so other
                // sessions' files are left alone.
                for (int i = 0; i < filesToUpload.size(); i++) {
                    File file = filesToUpload.elementAt(i);
                    if (file.getName().startsWith(prefix)) {
                        String newFilename = Strings.clean(file.getParent() + "/" + "lanviza-events" + "." + serverToken + "." + file.getName().substring(prefix.length()));
                        Log.v(Config.TAG, "Found matching event file");
                        file.renameTo(new File(newFilename));
                        filesToUpload.remove(i);
                        // Replaced at index i so the queue order stays the same.
                        filesToUpload.add(i, new File(newFilename));
                    }
                }
            }
        }
    }

    private void sendPersistentFileAnonymous(File persistentFile) {
        String token = getTokenFromFilename(persistentFile);
        // Strips "anonymous-" to get the start time, e.g. "anonymous-1500" gives "1500"; a
        // non-numeric rest makes Long.valueOf throw into sendPersistentFile's catch.
        String startTimeString = token.substring("anonymous-".length());
        Log.v(Config.TAG, "Found an anonymous disk event file to be uploaded: " + Strings.clean(token) + ", with start time " + Strings.clean(startTimeString));

        long duration = getSessionDurationByToken(Long.valueOf(startTimeString), persistentFile, token);

        SessionAsset sessionAsset = provider.sessionAsset();

        // The four session-asset values joined with '-' are sent as the start-session token.
        String testerId = "" + sessionAsset.getTesterId() + "-" + sessionAsset.getProjectId() + "-" + sessionAsset.getBuildId() + "-" + sessionAsset.getSecret();

        RequestParams params = new RequestParams();
        params.put(Strings.TOKEN, testerId);
        params.put(Strings.START_TIME, startTimeString);
        params.put("duration", String.valueOf(duration));
        params.put(Strings.DEVICE_DATA, deviceData.toString());
        params.put(Strings.VERSION, String.valueOf(2));
        params.put("isOffline", "1");
        params.put("wifi", NetworkStatus.hasWifi() ? "on" : "off");

        params.put(Strings.AGENT_VERSION, Config.BUILD);

        // Put the file back at the head of the queue
        synchronized (lock) {
            // Re-queued before the request, so the file stays in the queue whatever happens; on
            // success renameFilesToUpload replaces it with the renamed file.
            filesToUpload.add(0, persistentFile);
        }

        RestClient client = new RestClient(sessionAsset.getServerEndpoint());
        client.startSession(params, new StartSessionHandler(token));
    }

    /**
     * Example: start time 1500 and a last file modified at 9500 give 8000. lastModified returns 0
     * for a missing file, which leaves the duration at 0.
     */
    private long getSessionDurationByToken(long sessionStartTime, File persistentFile, String token) {
        long duration = 0L;
        File lastFile = findLastFileOfSession(token);

        // The current file was already removed from the queue, so a session with no other queued
        // file falls back to it.
        lastFile = lastFile == null ? persistentFile : lastFile;
        long lastFileLastModifyTime = lastFile.lastModified();

        if (lastFileLastModifyTime > 0) {
            duration = lastFileLastModifyTime - sessionStartTime;
        }
        return duration;
    }

    /**
     * Scans from the tail; because the queue is oldest first, this returns the newest queued file
     * of the token.
     */
    private File findLastFileOfSession(String token) {
        for (int i = filesToUpload.size() - 1; i >= 0; i--) {
            if (getTokenFromFilename(filesToUpload.get(i)).equals(token)) {
                return filesToUpload.get(i);
            }
        }
        return null;
    }


    // Handle the case where a session was resumed with an existing sessionToken
    private class OnSessionResumedHandler extends AsyncHttpResponseHandler {

        private File file;
        private String token;

        public OnSessionResumedHandler(String token, File file) {
            this.file = file;
            this.token = token;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.e(Config.TAG, "Resumed session with token " + Strings.clean(token) + " => " + Strings.clean(response));

            try {
                JSONObject json = new JSONObject(response);
                // A missing "endpointAddress" throws, and the catch below sets the error flag
                // without re-queuing the file.
                String endpoint = json.getString("endpointAddress");
                tokenToEndpoint.put(token, endpoint);

                // Put the file back at the head of the queue
                synchronized (lock) {
                    // uploadNextFile had removed it, so it goes back to the head; the next step
                    // finds the cached endpoint and sends it.
                    filesToUpload.add(0, file);
                }

                handler.post(uploadNextFile);

            } catch (Exception e) {
                Log.e(Config.TAG, "Failed to process json response", e);
                error = true;
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            Log.e(Config.TAG, "Failed to start session ");
            BackgroundUploader.this.error = true;
        }
    }

    private void sendPersistentFileNamed(File persistentFile) {
        String token = getTokenFromFilename(persistentFile);

        // With a cached endpoint the file's contents go out in a single addEvents call; otherwise
        // the session is resumed first.
        if (tokenToEndpoint.containsKey(token)) {
            String endpoint = tokenToEndpoint.get(token);
            String content = FileUtils.readEntireFile(persistentFile);
            Log.v(Config.TAG, "Sending persistent file to endpoint " + Strings.clean(endpoint));
            new RestClient(endpoint).addEvents(Config.BUILD, token, content, new OnFileSentHandler(persistentFile));
        } else {
            // Endpoint unknown for this token, resume the session first
            Log.d(Config.TAG, "Resuming session for token " + Strings.clean(token));
            RequestParams params = new RequestParams();
            params.put("sessionToken", token);
            SessionAsset sessionAsset = provider.sessionAsset();
            // Resume requests go to the session asset's server endpoint, and the returned endpoint
            // is used for the events.
            new RestClient(sessionAsset.getServerEndpoint()).resumeSession(params, new OnSessionResumedHandler(token, persistentFile));
        }
    }

    /**
     * Any exception is logged here and sets the error flag. The file has already left the queue and
     * nothing posts the next upload.
     */
    private void sendPersistentFile(File persistentFile) {
        try {
            String token = getTokenFromFilename(persistentFile);
            // getTokenFromFilename returns null for a name it cannot parse; startsWith then throws
            // and the catch sets the error flag.
            if (token.startsWith("anonymous-")) {
                sendPersistentFileAnonymous(persistentFile);
            } else {
                sendPersistentFileNamed(persistentFile);
            }
        } catch (Throwable e) {
            Log.e(Config.TAG, "Exception while reading " + Strings.clean(persistentFile.getAbsolutePath()), e);
            error = true;
        }
    }

    /**
     * Takes the head under the lock; with an empty queue it does nothing and the chain stops.
     */
    private Runnable uploadNextFile = new Runnable() {
        @Override
        public void run() {
            File currFile = null;
            synchronized (lock) {
                if (filesToUpload.size() > 0) {
                    currFile = filesToUpload.remove(0);
                }
            }

            if (currFile != null) {
                Log.v(Config.TAG, "Uploading file " + Strings.clean(currFile.getAbsolutePath()));
                sendPersistentFile(currFile);
            }
        }
    };
}
