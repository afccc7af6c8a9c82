/*
 * Collects events in memory and hands them to a per-session background thread, which uploads them
 * in batches or writes them to disk as JSON files for later upload. add() stamps each event with a
 * session-relative time and appends it to pendingEvents. That list is capped at MAX_PENDING_EVENTS
 * and shared under lock with the EventUploader thread, together with the list of persisted file
 * paths. On each loop pass the thread sends one stored file and one batch, or saves a batch when
 * offline or when wifi is required and absent, then sleeps for retryDelay; the HTTP callbacks
 * reset that delay on success and double it on failure. setOptions must come before setSession,
 * which reads the batch size and creates the uploader; start() then launches the thread, and
 * quit() mutes, flushes and stops it.
 */
package com.lanviza.queue;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.config.Options;
import com.lanviza.engine.Session;
import com.lanviza.events.Event;
import com.lanviza.events.MarkerEvent;
import com.lanviza.network.api.NetworkState;
import com.lanviza.network.api.Uploader;
import com.lanviza.util.StringUtils;
import com.lanviza.util.common.ClockSync;
import com.lanviza.util.common.FileStore;
import com.lanviza.util.lifecycle.Quittable;
import com.lanviza.util.files.PrefixFileFilter;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.net.RestClient;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue implements Quittable {

    private static final String KEY_EVENTS = "events";
    private static final String KEY_COLLECTOR = "collector";
    /**
     * After each failed upload the delay doubles from this value (1000, 2000, 4000, 8000), then
     * holds at MAX_RETRY_DELAY; the same value is the uploader's sleep between passes.
     */
    private static final int INITIAL_RETRY_DELAY = 1000;
    private static final int MAX_RETRY_DELAY = 15000;
    /**
     * Once this many events are pending, further events passed to add() are dropped without
     * notice.
     */
    private static final int MAX_PENDING_EVENTS = 4096;

    /**
     * Handed to each new EventUploader. quit() swaps in a fresh vector, so the stopping thread
     * keeps the old one and events queued afterwards wait for the next setSession.
     */
    protected Vector<Event> pendingEvents = new Vector<Event>();
    private final Object lock = new Object();
    /**
     * While this is null, nothing is written to or loaded from disk.
     */
    private String persistentLocation;
    /**
     * Paths of stored batches in send order: the head is sent first, and a file that fails is put
     * back at the head.
     */
    private List<String> persistedFiles = new Vector<String>();
    private EventUploader uploader;
    private Options options;
    /**
     * Advances only within this instance and gives each saved file a distinct numeric suffix.
     */
    private int fileCounter = 0;
    private ClockSync clockSync = new ClockSync();
    /**
     * True from the moment a request is handed to the sender until its callback's onComplete runs,
     * or until sending throws; while it is true the loop neither sends nor saves.
     */
    private boolean sending = false;
    private int retryDelay = INITIAL_RETRY_DELAY;
    private boolean sendingPersisted = false;
    /**
     * Cleared again by setSession.
     */
    private boolean offline = false;

    /**
     * Gives files saved under an anonymous token the new session token, so sendNext stops holding
     * them back.
     */
    private void refreshToken() {
        if (uploader.session != null) {
            uploader.renamePersistedFiles(uploader.session.getSessionToken());
        }
    }

    /**
     * Without an uploader the queue is not muted, so events added before setSession are kept and
     * passed on to it.
     */
    public boolean isMuted() {
        if (uploader != null)
            return uploader.muted;

        return false;
    }

    private static JSONArray toJsonArray(List<Event> events) {
        JSONArray array = new JSONArray();
        for (Event event : events) {
            array.put(event.toJSONObject());
        }
        return array;
    }

    /**
     * A file joins persistedFiles only after the write succeeds; on failure the batch is logged
     * and lost.
     */
    private void saveToDisk(String token, String json) {
        if (persistentLocation == null) {
            Log.v(Config.TAG, "Cannot save events to disk, path is not defined");
            return;
        }

        fileCounter++;

        // With fileCounter 7 the name ends in "lanviza-events.<token>.000007". parseToken and
        // renamePersistedFiles both depend on this layout.
        String filename = persistentLocation + "/" + "lanviza-events" + "." + token + "." + String.format("%06d", fileCounter);
        Log.v(Config.TAG, "Writing " + json.length() + " bytes to disk at " + StringUtils.sanitize(filename));

        try {
            FileStore.writeFile(filename, json.getBytes("UTF-8"));
            Log.v(Config.TAG, "Saved to disk " + json.getBytes().length + " bytes");
            synchronized (lock) {
                persistedFiles.add(filename);
            }
        } catch (Exception e) {
            Log.e(Config.TAG, "Could not save persistent data for token " + StringUtils.sanitize(token), e);
        }
    }

    /**
     * Picks up files left by earlier runs, in whatever order listFiles returns them, and places
     * them after any paths already listed.
     */
    private void loadPersistedFiles() {
        if (persistentLocation == null)
            return;

        File directory = new File(persistentLocation);
        File[] files = directory.listFiles(new PrefixFileFilter("lanviza-events"));
        if (files == null)
            return;

        synchronized(lock) {
            for (File file : files) {
                persistedFiles.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * For ".../lanviza-events.abc123.000007" the token is "abc123"; if the marker or a following
     * dot is missing, null is logged and returned.
     */
    private static String parseToken(String file) {
        String token = null;
        int i = file.lastIndexOf("/lanviza-events.");
        if (i >= 0) {
            // i now points at the first character of the token. A token containing a dot would be
            // cut at that dot.
            i += "/lanviza-events.".length();
            int j = file.indexOf('.', i);
            if (j > 0) {
                token = file.substring(i, j);
            }
        }

        if (token == null) {
            Log.e(Config.TAG, "Could not parse token from " + file);
        }
        return token;
    }

    /**
     * Returns null when the payload has no collector or is not a JSON object; callers then send
     * without a collector.
     */
    private static String parseCollector(String json) {
        String collector = null;
        try {
            JSONObject payload = new JSONObject(json);
            collector = payload.getString(KEY_COLLECTOR);
        } catch (JSONException e) {
            // fail
        }
        return collector;
    }

    /**
     * Only raises a flag, which the background thread acts on during its next pass; before
     * setSession it does nothing.
     */
    public void flush() {
        if (uploader != null) {
            uploader.requestFlush();
        }
    }

    public void start() {
        if (uploader != null) {
            uploader.start();
        }
    }

    @Override
    public synchronized void quit() {
        // Muting first makes add() drop new events. The flush then lets the thread send or save
        // everything left, and the thread exits once pending is empty. Later calls find no
        // uploader until setSession.
        setMuted(true);

        flush();
        if (uploader != null) {
            uploader.requestStop();
            uploader = null;
            pendingEvents = new Vector<Event>();
        }
    }

    public void didCrash() {
        setMuted(true);
        if (uploader != null) {
            uploader.requestFlush();
            // requestFlush must come first: saveBatchToDisk takes a short batch only while a flush
            // is requested, so without it drainToDisk would keep looping on a remainder smaller
            // than the batch size. The draining runs on the calling thread.
            uploader.drainToDisk();
        }
    }

    public void setOfflineMode() {
        Log.v(Config.TAG, "Enabling offline-mode for this session");
        offline = true;
        // The flush makes the loop save even a partial batch to disk on its next pass.
        flush();
    }

    public void setSession(Session session) {
        // Passes the existing pendingEvents vector, so events queued before the session go out
        // with it; the thread is not started here.
        uploader = new EventUploader(session, pendingEvents, options.getEventBatchSize());
        // offline mode holds for the session whose start failed, not for this one
        offline = false;
        refreshToken();
        // Event times are then computed against this session's start.
        clockSync.reset();
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public void setMuted(boolean muted) {
        if (uploader != null)
            uploader.muted = muted;
    }

    /**
     * Sends the uploads of the current session through this client instead of the session's
     * event sender.
     */
    public void setRestClient(RestClient restClient) {
        if (uploader != null)
            uploader.uploader = restClient;
    }

    public void setPersistentLocation(String path) {
        persistentLocation = path;
    }

    public synchronized void add(Event event) {
        add(event, null);
    }

    /**
     * Add event with a timestamp to the queue.
     * @param event The event to add to the event queue.
     * @param absoluteEventTime Optional parameter to mark the event as being created at a specific time.
     */
    public synchronized void add(Event event, Long absoluteEventTime) {
        if (isMuted())
            return;

        // Only an unstamped event (time -1) gets a time, and only once a session exists; events
        // added earlier stay at -1.
        if (uploader != null && uploader.session != null) {
            if (event.getEventTime() == -1) {
                long eventTime = absoluteEventTime == null ? System.currentTimeMillis() : absoluteEventTime;
                event.setEventTime(clockSync.getEventTime(eventTime, uploader.session.getStartTimeMillis()));
            }
        }

        synchronized (lock) {
            // Once the cap is reached, the event is dropped silently.
            if (pendingEvents.size() < MAX_PENDING_EVENTS) {
                pendingEvents.add(event);
            }
        }
    }

    public List<Event> getPendingEvents() {
        // Returns a read-only view of the live vector, not a copy, so it reflects later additions
        // and removals.
        return Collections.unmodifiableList(pendingEvents);
    }

    /**
     * This class is in charge of uploading events to the server
     * and storing events to local disk so they are later uploaded.
     */
    private class EventUploader extends Thread {

        /**
         * The same vector object as pendingEvents at construction; both sides guard it with lock.
         */
        private final Vector<Event> pending;
        /**
         * The session's event sender, unless setRestClient replaces it.
         */
        private Uploader uploader;
        private final Session session;
        private final int batchSize;

        /**
         * Set from another thread; the loop ends only once this is set, no flush is pending and
         * pending is empty.
         */
        private boolean stopRequested = false;
        /**
         * Lets a batch smaller than batchSize be taken; cleared only when a take empties pending.
         */
        private boolean flushRequested = false;
        private boolean muted = false;

        public EventUploader(Session session, Vector<Event> events, int batchSize) {
            super("lanviza-event-manager");
            this.session = session;
            uploader = session.getEventSender();
            pending = events;
            this.batchSize = batchSize;
        }

        public void requestFlush() {
            flushRequested = true;
            synchronized (lock) {
                Log.d(Config.TAG, "Forcing a flush of all " + pending.size() + " events that are in memory");
            }
        }

        @Override
        public void run() {
            Log.d(Config.TAG, "Starting event uploader background thread");

            // Runs once per thread, before the first pass.
            loadPersistedFiles();

            boolean finished = false;
            while (!finished) {
                // while a request is in flight, neither send nor save
                if (!sending) {
                    // upload pending events to server
                    if (!offline && (options == null || !options.isWifiOnly()
                            || NetworkState.isWifiConnected())) {
                        sendNext();
                    } else {
                        // offline session, or uploads are limited to wifi and there is none:
                        // save pending events to disk for now
                        saveBatchToDisk();
                    }
                }

                // stop once a stop was requested and nothing is left to flush
                if (stopRequested && !flushRequested && pending.isEmpty()) {
                    finished = true;
                } else {
                    // retryDelay also paces normal passes, so a full batch can wait up to this
                    // long after it forms.
                    sleepFor(retryDelay);
                }
            }
        }

        private void sleepFor(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // allowed
            }
        }

        /**
         * One pass may send the head stored file and then a memory batch, so two requests can be
         * started in the same call.
         */
        private void sendNext() {
            int eventCount;
            List<Event> batch = null;
            String fileToSend = null;

            // first handle previous stored events, if any
            if (uploader != null) {
                synchronized (lock) {
                    if (persistedFiles.size() > 0) {
                        Log.d(Config.TAG, "There are " + persistedFiles.size() + " files on disk, waiting to be sent");
                        fileToSend = persistedFiles.get(0);
                        if (fileToSend.contains("anonymous")) {
                            Log.d(Config.TAG, "Can't send anonymous file to the server, waiting to be renamed");
                            // Returning here also skips the memory batch, so nothing is uploaded
                            // until the file is renamed with a session token.
                            return;
                        }
                        persistedFiles.remove(0);
                    }
                }

                if (fileToSend != null) {
                    sendingPersisted = true;
                    sendPersistedFile(fileToSend);
                }
            }

            synchronized (lock) {
                eventCount = pending.size();
                // With batchSize 50: 30 pending and no flush takes nothing; 30 pending with a
                // flush takes all 30 and clears the flag; 120 pending takes 50 and leaves 70.
                if (flushRequested || eventCount >= batchSize) {
                    Log.d(Config.TAG, "There are " + eventCount + " events in memory, sending out a batch of " + batchSize);
                    batch = takeBatch(batchSize);
                    if (pending.isEmpty()) {
                        flushRequested = false;
                    }
                }
            }

            if (batch == null) {
                // not enough pending events for a batch, nothing to do
                return;
            }

            // sendingPersisted only decides whether this message is logged.
            if (sendingPersisted) { // if we have finished sending persisted events
                sendingPersisted = false;
                Log.d(Config.TAG, "All persistent events from disk have been sent to server");
            }

            sendBatch(batch);
        }

        /**
         * Removes events from the front, so they keep their order; returns fewer than n if pending
         * runs out.
         */
        private List<Event> takeBatch(int n) {
            // NOTE: only called from within a synchronized block on the lock.
            Vector<Event> batch = new Vector<Event>(n);
            while (n > 0 && pending.size() > 0) {
                batch.add(pending.remove(0));
                n--;
            }
            return batch;
        }

        private void sendPersistedFile(String file) {
            try {
                String json = FileStore.readFile(file);
                // The token comes from the file name and the collector from the file's content, so
                // a renamed file goes out under its new token.
                String token = parseToken(file);
                String collector = parseCollector(json);
                sending = true;
                if (collector == null) {
                    uploader.sendEvents("20220428-995e789", token, json, new PersistedFileCallback(file));
                } else {
                    uploader.sendEventsToCollector("20220428-995e789", token, collector, json, new PersistedFileCallback(file));
                }
            } catch (Exception e) {
                // The file was already taken off persistedFiles, so a file that cannot be read is
                // not retried in this run.
                sending = false;
                Log.e(Config.TAG, "Exception while reading persistent file " + file, e);
            }
        }

        private void sendBatch(List<Event> batch) {
            try {
                if (batch.size() == 0)
                    return;

                // send the actual events in this batch
                if (pending.size() + batch.size() >= MAX_PENDING_EVENTS) {
                    Log.i(Config.TAG, "Event queue is full, reporting with a meta event");
                    double batchTimestamp = batch.get(0).getEventTime();
                    batch.add(new MarkerEvent(batchTimestamp));
                }

                JSONArray array = toJsonArray(batch);

                JSONObject payload = new JSONObject();
                payload.put(KEY_EVENTS, array);

                // The payload is {"events":[...]}, plus "collector" when the sender has one;
                // parseCollector reads that field back from saved files.
                if (uploader != null && uploader.collector != null) {
                    payload.put(KEY_COLLECTOR, uploader.collector);
                }

                String json = payload.toString();

                if (session == null) {
                    // no session, can't send now, save these events to disk
                    Log.v(Config.TAG, "Session has not been started, saving this batch to disk under token " + Session.anonymousId);
                    saveToDisk(Session.anonymousId, json);
                    return;
                }

                sending = true;
                // The token is captured now, so a failed batch is saved under the token it was
                // sent with.
                BatchCallback cb = new BatchCallback(json, session.getSessionToken());
                uploader.sendEvents("20220428-995e789", session.getSessionToken(), json, cb);
            } catch (Exception e) {
                Log.e(Config.TAG, "Failed to send events over the wire", e);
                sending = false;
            }
        }

        /**
         * Takes a batch by the same rule as sendNext, but writes it to disk under the session
         * token, or under the anonymous id when there is no session.
         */
        private void saveBatchToDisk() {
            List<Event> batch = null;
            try {
                synchronized (lock) {
                    if (flushRequested || pending.size() >= batchSize) {
                        batch = takeBatch(batchSize);
                        if (pending.isEmpty()) {
                            flushRequested = false;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(Config.TAG, "Failed to save events to disk", e);
                return;
            }
            if (batch == null) {
                return;
            }

            try {
                JSONArray array = toJsonArray(batch);

                JSONObject payload = new JSONObject();
                payload.put(KEY_EVENTS, array);

                if (uploader != null && uploader.collector != null) {
                    payload.put(KEY_COLLECTOR, uploader.collector);
                }

                String json = payload.toString();

                String token = session != null ? session.getSessionToken() : Session.anonymousId;
                saveToDisk(token, json);
            } catch (Exception e) {
                Log.e(Config.TAG, "Failed to save events to disk", e);
            }
        }

        /**
         * Loops until pending is empty; each round takes events only when a flush is requested or
         * a full batch is waiting.
         */
        private void drainToDisk() {
            while (!pending.isEmpty()) {
                saveBatchToDisk();
            }
        }

        public void requestStop() {
            stopRequested = true;
        }

        /**
         * Keeps the directory and the counter suffix: ".../lanviza-events.<anonymous
         * token>.000003" becomes ".../lanviza-events.<token>.000003". The list entry is replaced
         * in place, so send order holds.
         */
        public void renamePersistedFiles(String token) {
            Log.v(Config.TAG, "Update saved file names with new token (" + StringUtils.sanitize(token) + ")");
            synchronized (lock) {
                for (int i = 0; i < persistedFiles.size(); i++) {
                    String file = persistedFiles.get(i);
                    file = StringUtils.sanitize(file);
                    if (file.contains("anonymous")) {
                        File oldFile = new File(file);
                        // The last dot-separated field is the numeric suffix written by
                        // saveToDisk.
                        String[] fields = file.split("\\.");
                        String numFile = fields[fields.length - 1];
                        String newFile = StringUtils.sanitize(oldFile.getParent() + "/" + "lanviza-events" + "." + token + "." + numFile);
                        Log.v(Config.TAG, "Found matching event file, renaming to " + StringUtils.sanitize(newFile));
                        oldFile.renameTo(new File(newFile));
                        persistedFiles.remove(i);
                        persistedFiles.add(i, newFile);
                    }
                }
            }
        }
    }

    /**
     * This class implements the callbacks called by the Uploader class
     * when an asynchronous event results to success or failure.
     */
    private class BatchCallback extends HttpCallback {

        private String batchJson;
        /**
         * The token the batch was sent under: quit() may clear the uploader before the failure.
         */
        private String token;

        public BatchCallback(String batchJson, String token) {
            this.batchJson = batchJson;
            this.token = token;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.d(Config.TAG, "Successfully sent events from memory over the wire");
            // A success returns the delay to its starting value.
            retryDelay = INITIAL_RETRY_DELAY;
        }

        @Override
        public void onComplete() {
            super.onComplete();
            // Clears sending whether the request succeeded or failed, so the loop can resume.
            sending = false;
        }

        @Override
        public void onFailure(Throwable e, String data) {
            super.onFailure(e, data);
            Log.d(Config.TAG, "Failed to send some events over the wire, saving to disk");
            // The batch is not retried from memory; it becomes a stored file that sendNext uploads
            // later.
            saveToDisk(token, batchJson);
            // Doubles on each consecutive failure, up to MAX_RETRY_DELAY.
            retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY);
        }
    }

    @Override
    public String toString() {
        String s = "EventQueue " + super.toString() + " (size of pending events=" + pendingEvents.size() + ")\n";
        // The listing is built under lock, so the vector cannot change while it is walked.
        synchronized (lock) {
            for (Event e : pendingEvents) {
                s = s + e.toString() + "\n";
            }
            s = s + " (size = " + this.pendingEvents.size() + ")";
            return s;
        }
    }

    /**
     * This class implements the callbacks called by the Uploader class
     * when an asynchronous event results to success or failure.
     */
    private class PersistedFileCallback extends HttpCallback {

        private String filePath;

        private PersistedFileCallback(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);

            Log.d(Config.TAG, "Successfully sent " + filePath + " over the wire");
            File f = new File(filePath);
            // The file is deleted only after a successful upload; until then it stays on disk.
            f.delete();
            retryDelay = INITIAL_RETRY_DELAY;
        }

        @Override
        public void onComplete() {
            super.onComplete();
            // Clears sending on both success and failure, so the loop can go on to the next file.
            sending = false;
        }

        @Override
        public void onFailure(Throwable e, String data) {
            Log.d(Config.TAG, "Failed to send " + filePath + " over the wire, adding back to queue");
            super.onFailure(e, data);

            synchronized (lock) {
                persistedFiles.add(0, filePath); // add to front, so we can attempt to send it again
            }
            retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY);
        }
    }

    /**
     * The payload carries only the subtype, under "type"; add() applies muting and time stamping
     * as for any other event.
     */
    public void addMetaEvent(int subType) {
        Map<String, Object> metaPayload = new HashMap<String, Object>(1);
        metaPayload.put("type", subType);

        add(new Event(Event.EVENT_TYPE_META, metaPayload));
    }

    /**
     * The extra key is stored beside "type", so a key named "type" would overwrite the subtype.
     */
    public void addMetaEvent(int subType, String key, Object value) {
        Map<String, Object> metaPayload = new HashMap<String, Object>(2);
        metaPayload.put("type", subType);
        metaPayload.put(key, value);

        add(new Event(Event.EVENT_TYPE_META, metaPayload));
    }

}
