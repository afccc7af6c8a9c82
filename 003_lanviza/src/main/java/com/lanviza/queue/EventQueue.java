package com.lanviza.queue;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.config.Options;
import com.lanviza.engine.Session;
import com.lanviza.events.Event;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.net.NetworkStatus;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;
import com.lanviza.utils.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue {

	/**
	 * Maximum number of events to ship per batch
	 */
	private final static int MAX_BATCHED_EVENTS  = 64;

	private final static int DURATION_BETWEEN_FLUSH = 10000;

	/**
	 * No more than 4096 events pending
	 */
	private final static int MAX_EVENTS_IN_MEMORY = 4096;

	private static final String EVENTS     = "events";
	private static final String COLLECTOR  = "collector";

	/**
	 * The actual queue
	 */
	protected Vector<Event> pendingEvents = new Vector<Event>();
	/**
	 * Guards pendingEvents and persistentFilenames.
	 */
	private final Object lock = new Object();

	/**
	 * Background thread to manage flushes and such
	 */
	private BackgroundThread backgroundThread;
	private String persistentLocationPath;
	private List<String> persistentFilenames = new Vector<String>();

	private Session session;
	private Options options;

	/**
	 * Used to give batches their own file names
	 */
	private int persistentFileIndex = 0;
	private RestClient restClient;
	private boolean waitingForResponse = false;
	private Map<Session, Boolean> muted = new HashMap<>();

	private static final int MIN_INTERVAL_BETWEEN_LOOPS = 1000; // ms
	private static final int MAX_INTERVAL_BETWEEN_LOOPS = 15000; // ms

	private int delayBetweenLoops = MIN_INTERVAL_BETWEEN_LOOPS;

	/**
	 * We would like to know whether we're
	 * sending events that are stored on disk,
	 * or fresh events that are in memory.
	 */
	private boolean sendingEventsFromDisk = false;
	private boolean offlineMode = false;

	private int saved = 0;

	public EventQueue() {
	}

	/**
	 * Ask the background thread to get all events that are in memory out
	 */
	public void flush() {
		if (backgroundThread != null) {
			backgroundThread.flush();
		}
	}

	public void start() {
		if (backgroundThread != null) {
			backgroundThread.start();
		}
	}

	/**
	 * Mutes the queue, flushes pending items and stops the background thread once they are out
	 */
	public void quit() {
		setMuted(true);
		flush();
		if (backgroundThread != null) {
			backgroundThread.quit();
		}
	}

	public void didCrash() {
		setMuted(true);
		if (backgroundThread != null) {
			// Try to flush all in memory and persist to disk
			// To save time, we dont wait for the remote API
			// to write them, but we assume they will eventually
			// be written.
			backgroundThread.flush();
			// Writes run on the calling thread, so remaining events reach disk before didCrash
			// returns, without waiting for any server response.
			backgroundThread.persistAllEventsToDisk();
		}
	}

	public void setOfflineMode() {
		Log.v(Config.TAG, "Enabling offline-mode for this session");
		offlineMode = true;
		flush();
	}

	public void setSession(final Session session) {
		this.session = session;
		// Each session gets its own thread, which remembers the session at construction so run()
		// can drop that session's mute entry when it ends.
		this.backgroundThread = new BackgroundThread();
		setMuted(false);
		updateFileNames();
	}

	public void setOptions(Options options) {
		this.options = options;
	}

	private void updateFileNames() {
		// backgroundThread is always set here because setSession creates it before calling this.
		if (session != null)
			backgroundThread.updateFileNames(session.getToken());
	}

	public void setRestClient(RestClient restClient) {
		this.restClient = restClient;
	}

	public void setMuted(boolean muted) {
		// Mute state is keyed by the current session, so a value set before setSession is stored
		// under a null key.
		this.muted.put(session, muted);
	}

	public void setPersistentLocation(String locationPath) {
		this.persistentLocationPath = locationPath;
	}

	/**
	 * Is the async logging thread muted?
	 *
	 * @return mute status
	 */
	public boolean isMuted() {
		Boolean mutedForSession = this.muted.get(this.session);
		return mutedForSession != null ? mutedForSession : false;
	}

	/**
	 * Most important operation
	 * Add any sort of event object
	 *
	 * @param event
	 */
	public void add(final Event event) {
		if (isMuted())
			return; // because we've been muting BG thread

		synchronized (lock) {
			// Once 4096 events are pending, new events are dropped; older ones are never replaced.
			if (pendingEvents.size() < MAX_EVENTS_IN_MEMORY)
				pendingEvents.add(event);
		}
	}

	/**
	 * get all batched events according to size
	 *
	 * @return List<Event>
	 */
	private List<Event> splice(final int nSize) {
		int nEvents = nSize;
		final Vector<Event> spliced = new Vector<Event>(nEvents);
		while ((nEvents > 0) && (pendingEvents.size() > 0)) {
			spliced.add(pendingEvents.remove(0));
			--nEvents;
		}
		return spliced;
	}

	/**
	 * Convert list of events to a json array object
	 *
	 * @param   events
	 * @return  JSONArray
	 */
	private static JSONArray toJSONArray(List<Event> events) {
		final JSONArray result = new JSONArray();
		for (final Event e : events)
			result.put(e.toJSONObject());

		return result;
	}

	/**
	 * Save prepared payload JSON string to disk
	 *
	 * @param   token
	 * @param   data
	 */
	private void persistData(String token, String data) {
		if (persistentLocationPath == null) {
			Log.v(Config.TAG, "Cannot save events to disk, path is not defined");
			return;
		}

		persistentFileIndex++;
		// Names are path/prefix.token.index with the index zero-padded to six digits, e.g. index 7
		// gives suffix ".000007". getTokenFromFilename reads the token up to the next dot, so the
		// token must not contain one.
		final String filename = persistentLocationPath + "/" + "lanviza-events" + "." + token + "." + String.format("%06d", persistentFileIndex);

		Log.v(Config.TAG, "Writing " + data.length() + " bytes to disk at " + Strings.clean(filename));
		try {
			FileUtils.writeEntireFile(filename, data.getBytes("UTF-8"));
			Log.v(Config.TAG, "Saved to disk " + data.getBytes().length + " bytes");
			synchronized (lock) {
				persistentFilenames.add(filename);
			}
		} catch (final Exception e) {
			Log.e(Config.TAG, "Could not save persistent data for token " + Strings.clean(token), e);
		}
	}

	/**
	 * For debugging
	 *
	 * @return  the internal vector of pending events
	 */
	public List<Event> getPendingEvents() {
		return Collections.unmodifiableList(pendingEvents);
	}

	/**
	 * For debugging
	 */
	public String toString() {
		String out = "EventQueue " + super.toString() + " (size of pending events=" + pendingEvents.size() + ")\n";
		synchronized (lock) {
			for (final Event e : pendingEvents) {
				out += e.toString() + "\n";
			}
			out += " (size = " + pendingEvents.size() + ")";
			return out;
		}
	}

	/**
	 * This is called at bootstrap, to preload all files that might
	 * have been left from before
	 */
	private void refreshFileList() {
		if (persistentLocationPath == null) {
			return;
		}

		final File path = new File(persistentLocationPath);
		final File[] files = path.listFiles(new PrefixFilenameFilter("lanviza-events"));
		if (files == null) {
			return;
		}

		synchronized (lock) {
			for (final File file : files) {
				persistentFilenames.add(file.getAbsolutePath());
			}
		}
	}

	private Comparator<File> compareByLastModified = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			return (int)(lhs.lastModified() - rhs.lastModified());
		}
	};

	private File[] sortByModificationTime(File[] files) {
		try {
			Arrays.sort(files, compareByLastModified);
		} catch (Exception e) {
			Log.e(Config.TAG, "Exception while sorting these files:");
			for (final File f : files) {
				Log.e(Config.TAG, "     " + f.getAbsolutePath() + " @ " + f.lastModified());
			}
		}
		return files;
	}

	/**
	 * Utility to create an META event queue object
	 *
	 * @param eventType
	 */
	public void addMetaEvent(final int eventType) {
		final Map<String, Object> data = new HashMap<String, Object>(1);
		data.put("type", eventType);
		add(new Event(16, data));
	}

	/**
	 * Utility to create an META event queue object
	 *
	 * @param eventType
	 * @param key additional key
	 * @param value value for the additional key
	 */
	public void addMetaEvent(final int eventType, final String key, final Object value) {
		final Map<String, Object> data = new HashMap<String, Object>(2);
		data.put("type", eventType);
		data.put(key, value);
		add(new Event(16, data));
	}

	/**
	 * Async handling memory objects
	 */
	private class MyMemoryHandler extends AsyncHttpResponseHandler {
		private String data;

		public MyMemoryHandler(final String data) {
			this.data = data;
		}

		@Override
		public void onSuccess(final String content) {
			super.onSuccess(content);
			delayBetweenLoops = MIN_INTERVAL_BETWEEN_LOOPS;
		}

		@Override
		public void onFinish() {
			super.onFinish();
			waitingForResponse = false;
		}

		@Override
		public void onFailure(final Throwable error, final String content) {
			super.onFailure(error, content);
			Log.v(Config.TAG, "Failed to send some events over the wire, saving to disk");
			final String token = (session != null ? session.getToken() : Session.ANONYMOUS_TOKEN);
			// A failed in-memory batch is written to disk, so later passes retry it through the
			// file path.
			persistData(token, this.data);
			// Backoff doubles on each failure up to the cap, e.g. 1000, 2000, 4000, 8000, then
			// 15000 ms. Any success resets it to 1000.
			delayBetweenLoops = Math.min(2 * delayBetweenLoops, MAX_INTERVAL_BETWEEN_LOOPS);
		}
	}

	/**
	 * Async handling file objects
	 */
	private class MyPersistentHandler extends AsyncHttpResponseHandler {
		private String filename;

		private MyPersistentHandler(final String filename) {
			this.filename = filename;
		}

		@Override
		public void onSuccess (final String content) {
			super.onSuccess(content);
			Log.v(Config.TAG, "Successfully sent " + filename + " over the wire");
			// The file is deleted only after the server accepted it; until then it stays on disk.
			new File(filename).delete(); // now remove file
			delayBetweenLoops = MIN_INTERVAL_BETWEEN_LOOPS;
		}

		@Override
		public void onFailure (final Throwable error, final String content) {
			Log.v(Config.TAG, "Failed to send " + filename + " over the wire, adding back to queue");
			super.onFailure(error, content);
			synchronized (lock) {
				// Re-inserted at index 0 so the same file is retried next and the order of files
				// is kept.
				persistentFilenames.add(0, filename);
			}
			delayBetweenLoops = Math.min(2 * delayBetweenLoops, MAX_INTERVAL_BETWEEN_LOOPS);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			waitingForResponse = false;
		}
	}

	/**
	 * The token is taken between the last "/prefix." and the following dot, e.g.
	 * "dir/prefix.abc.000003" gives "abc". Returns null when either part is missing.
	 */
	private static String getTokenFromFilename(final String filename) {
		final String prefix = "/lanviza-events.";

		// Now parse token from filename to include in URL
		final int hittoken = filename.lastIndexOf(prefix);
		if (hittoken >= 0) {
			final int tokenStart = hittoken + prefix.length();
			final int tokenEnd = filename.indexOf('.', tokenStart);
			if (tokenEnd > 0) {
				return filename.substring(tokenStart, tokenEnd);
			}
		}

		Log.e(Config.TAG, "Could not parse token from " + filename);
		return null;
	}

	/**
	 * CHeck json object for existence of collector
	 *
	 * @param json
	 * @return the collector, or null if there is none
	 */
	private static String getCollectorFromData(final String json) {
		String collector = null;
		try {
			final JSONObject obj = new JSONObject(json);
			collector = obj.getString(COLLECTOR);
		} catch (JSONException jsonException) {
		}
		return collector;
	}

	/**
	 * Thread that manages when we should check events and dump them down the rest client...
	 */
	private class BackgroundThread extends Thread {

		private boolean quit = false;
		private boolean forceFlush = false;
		private Session sessionForThisThread;

		public BackgroundThread() {
			super("lanviza-event-manager");
			this.sessionForThisThread = session;
		}

		/**
		 * Send a file from disk
		 *
		 * @param filename
		 */
		private void sendPersistentFile(final String filename) {
			try {
				final String data = FileUtils.readEntireFile(filename);
				final String token = getTokenFromFilename(filename);
				final String collector = getCollectorFromData(data);
				waitingForResponse = true;
				// A file goes to the collector that was stored in it when it was written, not to
				// the current endpoint.
				if (collector == null) {
					restClient.addEvents("20190731-8b42637", token, data, new MyPersistentHandler(filename));
				} else {
					restClient.addEvents("20190731-8b42637", token, collector, data, new MyPersistentHandler(filename));
				}
			} catch (Exception e) {
				// Same as in sendEvents: without a request there is no onFinish to clear the flag.
				waitingForResponse = false;
				Log.e(Config.TAG, "Exception while reading persistent file " + filename, e);
			}
		}

		/**
		 * Send fresh list of events over the wire, or failover to disk
		 *
		 * @param events
		 */
		private void sendEvents(final List<Event> events) {
			try {
				// also make sure there's some data here before we prepare payload
				if (events.size() == 0) {
					return;
				}

				JSONArray jsonArray = toJSONArray(events);
				JSONObject payload = new JSONObject();
				payload.put(EVENTS, jsonArray);
				if ((restClient != null) && (restClient.endpoint != null)) {
					payload.put(COLLECTOR, restClient.endpoint);
				}

				String data = payload.toString();
				String token = null;

				// Without a session the batch is saved under the anonymous token, to be renamed by
				// updateFileNames once a token is known.
				if (session == null) {
					Log.v(Config.TAG, "Session has not been started, saving this batch to disk under token " + Session.ANONYMOUS_TOKEN);
					persistData(Session.ANONYMOUS_TOKEN, data);
				} else {
					token = session.getToken();
					waitingForResponse = true;
					final MyMemoryHandler handler = new MyMemoryHandler(data);
					restClient.addEvents("20190731-8b42637", token, data, handler);
				}
			} catch (Exception e) {
				Log.e(Config.TAG, "Failed to send events over the wire", e);
				// Cleared here because no callback will arrive after an exception, and the loop
				// would otherwise stop sending.
				waitingForResponse = false;
			}
		}

		/**
		 * In this mode, we're not to try and send events
		 * to the remote API, we're just writing them to disk.
		 * This is likely because we;re in offline mode or because
		 * the network isnt there.
		 */
		private void singleLoopOfflineMode() {
			try {
				List<Event> events = null;
				synchronized (lock) {
					// A batch is taken when a flush was forced or at least 64 events wait.
					// forceFlush is cleared only once memory is empty, so a flush drains over
					// several passes, e.g. 150 events go out as 64, 64, 22.
					if (forceFlush || (pendingEvents.size() >= MAX_BATCHED_EVENTS)) {
						events = splice(MAX_BATCHED_EVENTS);
						if (pendingEvents.isEmpty()) {
							forceFlush = false;
						}
					}
				}
				if (events != null) {
					final JSONArray jsonArray = EventQueue.toJSONArray(events);
					final JSONObject payload = new JSONObject();
					payload.put(EVENTS, jsonArray);
					if ((restClient != null) && (restClient.endpoint != null)) {
						payload.put(COLLECTOR, restClient.endpoint);
					}
					final String data = payload.toString();
					final String token = (session != null) ? session.getToken() : Session.ANONYMOUS_TOKEN;
					persistData(token, data);
				}
			} catch (final Exception e) {
				Log.e(Config.TAG, "Failed to save events to disk", e);
			}
		}

		/**
		 * Called on crash, writes every pending event to disk
		 */
		private void persistAllEventsToDisk() {
			// Each pass removes up to 64 events, but only if forceFlush is set or 64 or more are
			// pending. didCrash calls flush() first, and the loop relies on that to drain a
			// smaller remainder.
			while (!pendingEvents.isEmpty()) {
				singleLoopOfflineMode();
			}
		}

		/**
		 * Each loop, check if there is stuff in the queue to send.
		 * If there is, then might as well send it now.
		 */
		private void singleLoop() {
			if (restClient != null) {

				String nextFilenameToSend = null;
				synchronized (lock) {
					if (persistentFilenames.size() > 0) {
						Log.d(Config.TAG, "There are " + persistentFilenames.size() + " files on disk, waiting to be sent");
						nextFilenameToSend = persistentFilenames.get(0);
						// While the head file still carries the anonymous token, this return also
						// skips the memory batch for this pass. Nothing is sent until
						// updateFileNames renames it.
						if (nextFilenameToSend.contains("anonymous")) {
							Log.d(Config.TAG, "Can't send anonymous file to the server, waiting to be renamed");
							return;
						}
						// The name is taken off the list before sending;
						// MyPersistentHandler.onFailure puts it back at the front.
						persistentFilenames.remove(0);
					}
				}

				// we need to issue an http call
				if (nextFilenameToSend != null) {
					sendingEventsFromDisk = true;
					sendPersistentFile(nextFilenameToSend);
				}
			}

			// then, try to send what's in memory...
			List<Event> spliced = null;
			synchronized (lock) {
				if (forceFlush || (pendingEvents.size() >= MAX_BATCHED_EVENTS)) {
					spliced = splice(MAX_BATCHED_EVENTS);
					if (pendingEvents.isEmpty()) {
						forceFlush = false;
					}
				}
			}
			if (spliced != null) {

				// At this point we're sending events that are not the files from disk.
				// We now assume that all these files were already sent.
				if (sendingEventsFromDisk) {
					sendingEventsFromDisk = false;
					Log.d(Config.TAG, "All persistent events from disk have been sent to server");
				}

				sendEvents(spliced);
			}
		}

		/**
		 * Set flush flag on, so that later on this thread is all about getting the memory out...
		 */
		public void flush() {
			forceFlush = true;
			synchronized (lock) {
				Log.d(Config.TAG, "Forcing a flush of all " + pendingEvents.size() + " events that are in memory");
			}
		}

		/**
		 * Avoid stupid try/catch all over
		 *
		 * @param sleep
		 */
		private void safeSleep(final long sleep) {
			try {
				sleep(sleep);
			} catch (final InterruptedException error) {
			}
		}

		public void run() {
			boolean quitting = false;
			Log.d(Config.TAG, "Starting event uploader background thread");

			// Files left on disk from earlier runs are listed before the first pass, and each pass
			// sends at most one file.
			refreshFileList();

			while (!quitting) {
				// While a request is outstanding no new work starts, so a slow response holds back
				// both files and memory; the handlers' onFinish clears the flag again.
				if (!waitingForResponse) {
					final Options myOptions = options;
					// Options are read once into a local so one pass sees a single value. Batches
					// go to disk only, never the network, when offline mode is set, or when
					// Wi-Fi-only data is enabled and there is no Wi-Fi.
					if (offlineMode || (myOptions != null && myOptions.isDataOnlyWifiEnabled() && !NetworkStatus.hasWifi()))
						singleLoopOfflineMode();
					else
						singleLoop();
				}
				safeSleep(delayBetweenLoops);
				// The thread leaves only once quit() was called, no forced flush is outstanding
				// and memory is empty, so quit() keeps it looping until everything in memory has
				// been sent or written to disk.
				quitting = quit && !forceFlush && pendingEvents.isEmpty();
			}
			muted.remove(this.sessionForThisThread);
			this.sessionForThisThread = null;
		}

		public void quit() {
			this.quit = true;
		}


		/**
		 * Update file names with the test's session tokens.
		 * Sometimes a session is started before it is "set",
		 * this is due to masked sessions which make a call async.
		 * So since we dont want to loose events we'll manually
		 * update the file names.
		 *
		 * @param token
		 */
		public void updateFileNames(final String token) {
			Log.v(Config.TAG, "Update saved file names with new token (" + Strings.clean(token) + ")");
			synchronized (lock) {
				for (int i=0; i<persistentFilenames.size(); ++i) {
					final String filename = persistentFilenames.get(i);
					final String toCheck = Strings.clean(filename);
					// Only the trailing index is kept, e.g. "prefix.anonymous.000004" becomes
					// "prefix.<token>.000004". The list entry is replaced in place so send order
					// is unchanged.
					if (toCheck.contains("anonymous")) {
						final File file = new File(toCheck);
						final String[] parts = toCheck.split("\\.");
						final String newFilename = Strings.clean(file.getParent() + "/" + "lanviza-events" + "." + token + "." + parts[parts.length-1]);
						Log.v(Config.TAG, "Found matching event file, renaming to " + Strings.clean(newFilename));
						file.renameTo(new File(newFilename));
						persistentFilenames.remove(i);
						persistentFilenames.add(i, newFilename);
					}
				}
			}
		}
	}
}
