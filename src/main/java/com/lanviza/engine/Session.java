/*
 * Holds the state of one recording session: its token, start time, endpoint client, shared Timer,
 * options and latest captured frame, plus two listener sets that mute and quit pass calls on to.
 * start or init sets the token, builds the client and timer, and turns recording on; prepare
 * stamps the start time used for elapsed-time and length-limit checks. Muting records when the
 * mute began and forwards to every mute listener. Quit stops recording, cancels the timer, quits
 * listeners with the event queue last, then drops them all.
 */
package com.lanviza.engine;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.config.Options;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.capture.PixelsData;
import com.lanviza.network.sender.EventSender;
import com.lanviza.network.sender.EventSenderFactory;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.StringUtils;
import com.lanviza.util.lifecycle.Muteable;
import com.lanviza.util.lifecycle.Quittable;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.Strings;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

/**
 * Represents a session. Holds its mute and quit listeners.
 */
public class Session
        implements Quittable, Muteable {
    /**
     * Built once when the class loads, so every Session in the process shares the same anonymous
     * id, suffixed with the load time in milliseconds.
     */
    public final static String anonymousId = "anonymous-" + System.currentTimeMillis();
    public static final String ANONYMOUS_TOKEN = anonymousId;

    private long startTimeMillis = 0;
    private boolean recording = false;
    private String sessionToken = null;
    private EventSender eventSender;
    private Timer timer;
    private Options options;
    /**
     * Defaults to 5 × 60 × 1000 = 300000 ms, five minutes.
     */
    private long timeoutMillis = 5 * 60 * 1000;
    private String tag;
    /**
     * Only half of isActive; recording must also be on.
     */
    private boolean active = true;
    private Set<Muteable> muteListeners = new HashSet<Muteable>();
    private Set<Quittable> quitListeners = new HashSet<Quittable>();
    private RestClient restClient;

    private Bitmap currentBitmap;
    private PixelsData pixelsData;

    private boolean isNetworkAvailable = true;
    private String webUrl;
    private long mutedSince = 0;

    /**
     * Copies only the token and start time; the copy has no client, timer, options or listeners,
     * and it is not recording.
     */
    public Session(Session session) {
        this.sessionToken = session.sessionToken;
        this.startTimeMillis = session.startTimeMillis;
    }

    public Session() {
    }

    public void start(String token, EventSenderFactory eventSenderFactory, String endpoint) {
        this.sessionToken = token;

        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            endpoint = "http://" + endpoint + "/services/";
        }

        Log.d(Config.LOG_TAG, "Using " + StringUtils.forLogging(endpoint) + " as our endpoint for events");

        this.eventSender = eventSenderFactory.create(endpoint);
        // The event sender also serves as the REST client, so after start getRestClient returns
        // the same object as getEventSender.
        this.restClient = this.eventSender;
        this.timer = new Timer("lanviza-recorder");
        this.recording = true;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public void resetStartTime() {
        this.startTimeMillis = System.currentTimeMillis();
    }

    public long getElapsedMillis() {
        return System.currentTimeMillis() - startTimeMillis;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public EventSender getEventSender() {
        return eventSender;
    }

    /**
     * From start() or init() until quit().
     */
    public boolean isActive() {
        return active && recording;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Timer getTimer() {
        return timer;
    }

    public boolean isRecording() {
        // A max length of -1 means no limit. Otherwise the limit overrides the flag: with a max of
        // 60000 and 60000 ms elapsed this already returns false while recording is still true.
        if (null != this.options && this.options.getMaxSessionLength() != -1) {
            if (getElapsedMillis() >= this.options.getMaxSessionLength()) {
                return false;
            }
        }
        return this.recording;
    }

    public synchronized void addMuteListener(Muteable handler) {
        this.muteListeners.add(handler);
    }

    public synchronized void removeMuteListener(Muteable handler) {
        this.muteListeners.remove(handler);
    }

    /**
     * Also matches subclasses, via isAssignableFrom. Matches are collected first and removed
     * afterwards, because removing while iterating the HashSet would throw
     * ConcurrentModificationException.
     */
    public synchronized void removeMuteListenersOfType(Class clz) {
        Set<Muteable> remove = new HashSet<>();
        for (Muteable q : this.muteListeners) {
            if (clz.isAssignableFrom(q.getClass())) {
                remove.add(q);
            }
        }
        for (Muteable q : remove) {
            muteListeners.remove(q);
        }
    }

    public synchronized void removeQuitListenersOfType(Class clz) {
        Set<Quittable> remove = new HashSet<>();
        for (Quittable q : this.quitListeners) {
            if (clz.isAssignableFrom(q.getClass())) {
                remove.add(q);
            }
        }
        for (Quittable q : remove) {
            quitListeners.remove(q);
        }
    }

    public synchronized void addQuitListener(Quittable handler) {
        this.quitListeners.add(handler);
    }

    public synchronized void removeQuitListener(Quittable handler) {
        this.quitListeners.remove(handler);
    }

    @Override
    public synchronized void mute() {
        // Only the first mute of a muted stretch records the time, so repeated mute calls do not
        // reset the background time; unmute clears it.
        if (mutedSince == 0) {
            mutedSince = System.currentTimeMillis();
        }
        for (Muteable h : this.muteListeners) {
            h.mute();
        }
    }

    @Override
    public synchronized void unmute() {
        mutedSince = 0;
        for (Muteable h : this.muteListeners) {
            h.unmute();
        }
    }

    @Override
    public synchronized boolean isMuted() {
        // True only when every mute listener reports muted, and true when there are no listeners.
        // E.g. one muted and one unmuted listener gives false.
        boolean muted = true;
        for (Muteable h : this.muteListeners) {
            if (muted && h.isMuted()) continue;
            muted = false;
        }
        return muted;
    }

    @Override
    public synchronized void quit() {
        this.recording = false;
        if (null != this.timer) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }

        // Mute listeners are simply dropped; they are not told to unmute or quit.
        this.muteListeners.clear();

        // the event queue quits last, after all other listeners
        EventQueue queue = null;
        // Listeners other than the queue quit in set order, which a HashSet leaves unspecified.
        for (Quittable h : this.quitListeners) {
            if (h instanceof EventQueue) {
                queue = (EventQueue) h;
            } else {
                h.quit();
            }
        }

        if (null != queue) {
            queue.quit();
        }

        this.quitListeners.clear();
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Works like start but takes the client from a RestClientFactory and sets no EventSender, so
     * getEventSender keeps whatever it held before.
     */
    public void init(String token, RestClientFactory restClientFactory, String endpoint) {
        this.sessionToken = token;

        if ( !endpoint.startsWith("http://") && !endpoint.startsWith("https://") ) {
            endpoint = "http://"+endpoint+"/services/";
        }

        Log.d(Config.TAG, "Using "+ Strings.clean(endpoint) +" as our endpoint for events");
        this.restClient = restClientFactory.getRestClient(endpoint);

        this.timer = new Timer("lanviza-recorder");
        this.recording = true;
    }

    public String getToken() {
        return sessionToken;
    }

    public RestClient getRestClient() {
        return restClient;
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvailable;
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        isNetworkAvailable = networkAvailable;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public Timer getRecorderTimer() {
        return timer;
    }

    public Bitmap getCurrentBitmapCopy() {
        if (pixelsData != null) {
            // Pixel data takes priority over a plain bitmap. The converted buffer builds an
            // ARGB_8888 bitmap; pixelsData keeps the GL pixels for the next copy.
            int[] converted = BitmapUtils.makeBigEndianAndFlip(pixelsData.getBitmapBuffer(), pixelsData.getWidth(), pixelsData.getHeight());
            return Bitmap.createBitmap(converted, pixelsData.getWidth(), pixelsData.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // always create copy of bitmap, since previous bitmap may still be used
        if (currentBitmap != null)
            return Bitmap.createBitmap(currentBitmap);
        // Null when neither pixel data nor a bitmap has been set.
        return null;
    }

    /**
     * Returns this for chaining. Unlike the PixelsData overload, it does not clear pixel data,
     * which still takes priority in getCurrentBitmapCopy.
     */
    public Session setCurrentBitmap(Bitmap bitmap) {
        this.currentBitmap = bitmap;
        return this;
    }

    public void setCurrentBitmap(PixelsData pixelsData) {
        this.pixelsData = pixelsData;
    }

    /**
     * Marks the start time; a Session that was never prepared has start time 0.
     */
    public void prepare() {
        resetStartTime();
    }

    /**
     * How long the session has been muted, which the engine does when the app goes to background;
     * 0 while it is not muted.
     */
    public synchronized long getTimeInBackground() {
        // E.g. muted at t=1000 and read at t=4000 gives 3000 ms.
        return mutedSince == 0 ? 0 : System.currentTimeMillis() - mutedSince;
    }

    /**
     * The queue quits last when the session quits.
     */
    public void setEventQueue(EventQueue queue) {
        addQuitListener(queue);
    }

    public void addMuteable(Muteable muteable) {
        addMuteListener(muteable);
    }

    public void removeMuteable(Muteable muteable) {
        removeMuteListener(muteable);
    }

    public void addQuittable(Quittable quittable) {
        addQuitListener(quittable);
    }

    public void removeQuittable(Quittable quittable) {
        removeQuitListener(quittable);
    }

    /**
     * Alias for the network flag; the session-URL accessors below wrap webUrl the same way.
     */
    public boolean isDataAvailable() {
        return isNetworkAvailable();
    }

    public void setDataAvailable(boolean available) {
        setNetworkAvailable(available);
    }

    public String getSessionUrl() {
        return getWebUrl();
    }

    public void setSessionUrl(String url) {
        setWebUrl(url);
    }
}
