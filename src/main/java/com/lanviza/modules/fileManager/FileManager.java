/*
 * Uploads files attached during a session to the server through the session's RestClient, and
 * records each successful upload as a session-file-attachment meta event on the event queue.
 * Lifecycle callbacks drive it. onAttachFile validates the file and reserves a unique name, then
 * either runs an UploadTask on the executor or, while the session has no token, holds it in tasks
 * until onSessionStarted submits them all. onStartSessionFailure switches to offline mode, which
 * drops held tasks and refuses later attachments. onStopSession clears the executor. The name set
 * and the offline flag are never reset in this class, so they last for the whole object.
 */
package com.lanviza.modules.fileManager;

import android.content.Context;
import android.util.Log;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.events.Event;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.BoundedExecutor;
import com.lanviza.utils.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class FileManager extends LifecycleCallbacks {
    private final BoundedExecutor executor;
    private final AppStateProvider stateProvider;
    /**
     * Tasks created while the session had no token; uploadFiles submits them in insertion order
     * and setOfflineMode discards them.
     */
    private final ArrayList<Runnable> tasks = new ArrayList<>();
    /**
     * Every name handed out by getName. Entries are added before the upload runs and never
     * removed, so failed uploads still count toward the limit of 5 checked in attachFile.
     */
    private final HashSet<String> fileNames;

    /**
     * Set only by setOfflineMode and never cleared, so after a start failure every later
     * attachment is refused.
     */
    private boolean isOffline;

    public FileManager(AppStateProvider appStateProvider) {
        this.stateProvider = appStateProvider;
        this.isOffline = false;
        this.executor = new BoundedExecutor(1);

        this.fileNames = new HashSet<>();
    }

    @Override
    public void onSessionStarted(Context context, JSONObject attachParams) {
        uploadFiles();
    }

    @Override
    public void onStartSessionFailure() {
        setOfflineMode();
    }

    @Override
    public void onAttachFile(File file) {
        attachFile(file);
    }

    @Override
    public void onStopSession() {
        quit();
    }

    /**
     * Performs one upload and blocks its executor thread until the HTTP handler finishes, so the
     * outcome is known before run returns.
     */
    private static class UploadTask implements Runnable {
        private final String name;
        private final File file;
        private final AppStateProvider stateProvider;
        /**
         * Counts the failure paths taken during run, each adding one.
         */
        private int failures;

        UploadTask(String name, File file, AppStateProvider appStateProvider) {
            this.name = name;
            this.file = file;
            this.stateProvider = appStateProvider;
            this.failures = 0;
        }

        public void run() {
            try {
                RestClient restClient = stateProvider.session().getRestClient();
                Log.v("LanviZa", "Uploading file " + Strings.clean(file.getAbsolutePath()) + " with name " + name);

                RequestParams params = new RequestParams();
                params.put("file", file);
                params.put("name", name);
                params.put("sessionToken", stateProvider.session().getToken());

                // Counted down in onFinish; run awaits it so the task occupies the executor until
                // the request completes, instead of returning right after the asynchronous call is
                // issued.
                final CountDownLatch latch = new CountDownLatch(1);

                restClient.attachFile(params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            JSONObject response = new JSONObject(content);
                            String status = response.getString("status");
                            // A reply with status fail is logged with its message and counted as a
                            // failure; a missing status or message key makes getString throw,
                            // which the catch below also counts.
                            if (status != null && status.equals("fail")) {
                                String message = response.getString("message");
                                Log.v("LanviZa", "Failed to upload file " + Strings.clean(name) + " because " + Strings.clean(message));
                                recordFailure();
                            }

                            // Only status ok produces an event; any other status value is ignored
                            // without recording a failure.
                            if (status != null && status.equals("ok")) {
                                final String url = response.getString("url");

                                Log.v("LanviZa", "File uploaded successfully " + Strings.clean(name));

                                HashMap<String, Object> data = new HashMap<>(4);
                                data.put("type", Event.META_TYPE_SESSION_FILE_ATTACHMENT);
                                data.put("name", name);
                                data.put("url", url);
                                // The size is read from the file when the reply arrives and is
                                // sent as a decimal string of bytes.
                                data.put("size", String.valueOf(file.length()));

                                stateProvider.getEventQueue().add(new Event(Event.EVENT_TYPE_META, data));
                            }
                        } catch (Exception e) {
                            Log.e("LanviZa", "Failed to upload meta event with url for file " + Strings.clean(name), e);
                            recordFailure();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        Log.e("LanviZa", "Failed to upload file " + Strings.clean(name), error);
                        recordFailure();
                    }

                    @Override
                    public void onFinish() {
                        latch.countDown();
                    }
                });

                // Blocks until onFinish; an interrupt lands in the catch below and counts as a
                // failure.
                latch.await();
            } catch (Exception e) {
                Log.e("LanviZa", "Failed to upload file " + Strings.clean(name), e);
                recordFailure();
            }
        }

        private void recordFailure() {
            ++failures;
        }
    }

    /**
     * Rejects, in this order, a null file, offline mode, a missing file, a file over 15 MB and a
     * sixth name, logging each reason except null. Size example: 16,777,216 bytes gives 16.0 MB
     * and is rejected, while 15,728,640 bytes gives exactly 15.0 and passes because the test is
     * strictly greater.
     */
    private void attachFile(File file) {
        if (file == null) {
            return;
        }

        if (isOffline) {
            Log.v("LanviZa", "Operating in offline mode. " +
                    Strings.clean(file.getName()) + " will not be uploaded");
            return;
        }

        if (!file.exists()) {
            Log.v("LanviZa", "Will not upload file " +
                    Strings.clean(file.getName()) + ": file does not exist.");
            return;
        }

        double mb = file.length() / (1024.0 * 1024.0);
        if (mb > 15.0) {
            Log.v("LanviZa", "Will not upload file " +
                    Strings.clean(file.getName()) + ": file exceeds maximum size of 15MB");
            return;
        }

        if (fileNames.size() == 5) {
            Log.v("LanviZa", "Will not upload file " +
                    Strings.clean(file.getName()) + ": There is a maximum of 5 files that can be uploaded per session.");
            return;
        }

        // The name is reserved here, before any upload, so it counts toward the limit even if the
        // upload later fails.
        String name = getName(file);
        UploadTask task = new UploadTask(name, file, stateProvider);
        // Without a session token the task waits in tasks for onSessionStarted; with one it goes
        // straight to the executor.
        if (stateProvider.session().getToken() == null) {
            tasks.add(task);
        } else {
            executor.execute(task);
        }
    }

    /**
     * Submits held tasks in the order they were attached, then empties the list so none is
     * submitted twice.
     */
    private void uploadFiles() {
        for (Runnable task : tasks) {
            executor.execute(task);
        }
        tasks.clear();
    }

    /**
     * Held tasks are dropped rather than uploaded, and the flag makes attachFile return early from
     * now on.
     */
    private void setOfflineMode() {
        isOffline = true;
        tasks.clear();
    }

    /**
     * Hands shutdown to the executor's clear; the held task list is left as it is.
     */
    private void quit() {
        executor.clear();
    }

    /**
     * Cleans the name, then, if it is taken, inserts -0, -1 and so on before the extension until a
     * free name is found. Example: with report.pdf taken the result is report-0.pdf, and with that
     * also taken, report-1.pdf. If all 100000 suffixes are taken, the last one tried, with suffix
     * 99999, is used anyway.
     */
    private String getName(File file) {
        String fileName = cleanFilename(file.getName());
        if (fileNames.contains(fileName)) {
            String name = filename(fileName);
            String extension = extension(fileName);
            for (int i = 0; i < 100000; ++i) {
                fileName = String.format(Locale.US, "%s-%d%s", name, i, extension);
                if (!fileNames.contains(fileName)) {
                    break;
                }
            }
        }
        fileNames.add(fileName);
        return fileName;
    }

    /**
     * Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
     * vertical bar from the part before the extension only. Example: a?b:c.txt becomes abc.txt.
     */
    private static String cleanFilename(String filename) {
        String name = filename(filename);
        String extension = extension(filename);
        name = name.replaceAll("[\\\\/:*?\"<>|]", "");

        return String.format(Locale.US, "%s%s", name, extension);
    }

    /**
     * Takes the text before the last dot, but only when that dot comes after the last / or \, and
     * the whole path otherwise. For example, "report.tar.gz" gives "report.tar" and "notes" gives
     * "notes".
     */
    private static String filename(String path) {
        String fileName = path;
        int dotIndex = path.lastIndexOf('.');
        int slashIndex = path.lastIndexOf('/');
        int backslashIndex = path.lastIndexOf('\\');

        int beforeLastSlash = Math.max(slashIndex, backslashIndex);
        if (dotIndex > beforeLastSlash) {
            fileName = path.substring(0, dotIndex);
        }
        return fileName;
    }

    /**
     * Counterpart of filename: returns the text from the last dot on, dot included, under the same
     * separator rule, or an empty string otherwise. Example: report.tar.gz gives .gz and notes
     * gives an empty string.
     */
    private static String extension(String path) {
        String extension = "";
        int dotIndex = path.lastIndexOf('.');
        int slashIndex = path.lastIndexOf('/');
        int backslashIndex = path.lastIndexOf('\\');

        // lastIndexOf gives -1 when there is no separator, so a dot at index 0 qualifies: .profile
        // gives extension .profile and an empty base name.
        int beforeLastSlash = Math.max(slashIndex, backslashIndex);
        if (dotIndex > beforeLastSlash) {
            extension = path.substring(dotIndex);
        }
        return extension;
    }
}
