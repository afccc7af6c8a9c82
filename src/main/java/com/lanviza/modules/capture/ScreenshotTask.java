/*
 * The timer thread calls run, which only checks state and starts work; capture results and all
 * encoding and uploading run on the task's HandlerThread, where process posts them. The flag
 * locked, set in run and cleared by unlock, keeps one capture or upload in flight, and
 * lastScreenshotTime, set by unlock, makes the interval count from when the last one ended.
 * Lifecycle calls go through captureNext, which resets the hash and the time so the next allowed
 * tick captures at once. The static members let takeScreenshot reach the running task and let
 * captureScreenshot borrow the app's hook for a single capture outside any task.
 */
package com.lanviza.modules.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.Consumer;
import com.lanviza.config.Options;
import com.lanviza.engine.Session;
import com.lanviza.events.CaptureSession;
import com.lanviza.events.Event;
import com.lanviza.events.reporting.EventConstants;
import com.lanviza.events.reporting.EventReporter;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.net.NetworkStatus;
import com.lanviza.lifecycle.ActivityLifecycleMonitor;
import com.lanviza.lifecycle.Environment;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.crypto.Encryptor;
import com.lanviza.util.lifecycle.Quittable;
import com.lanviza.util.views.ViewRect;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.HashedBitmap;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewNode;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the screen of a session: on each tick (every 250 ms) that the interval allows, it either
 * re-sends the last upload that failed or captures the screen through a {@link ScreenshotManager}.
 * A capture that shows a changed, not all-black screen is scaled, compressed to JPEG and uploaded to
 * the session's endpoint by a {@link ScreenshotUploader}, encrypted once an encryptor is set. One
 * capture or upload runs at a time; the interval grows while captures are slow.
 */
public class ScreenshotTask extends TimerTask implements Quittable, SessionProvider {

    /**
     * What the engine hears from the task.
     */
    public interface Listener {
        /** an upload failed, or video is limited to wifi and there is none */
        void onDataUnavailable();

        /** a capture had not finished after {@link #CAPTURE_TIMEOUT_MS}; the task should end */
        void onScreenshotTooSlow(long timeTaken);

        /** an upload of {@code size} JPEG bytes succeeded */
        void onScreenshotSent(int size);
    }

    /**
     * Sent as the "type" parameter of every upload.
     */
    public static final int IMAGE_TYPE_SCREENSHOT = 0;
    public static final long CAPTURE_TIMEOUT_MS = 3000L;

    /**
     * Capture events from both the task's manager and one-off captures go only to the debug log.
     */
    private static final EventReporter LOG_REPORTER = new EventReporter() {
        @Override
        public void onEvent(EventConstants eventName, String eventSubname) {
            Log.d(Config.TAG, "Screenshot " + eventName + ": " + eventSubname);
        }
    };

    /** the hook one-off captures use while no task runs */
    private static volatile Runnable oneOffHook;
    /** the one-off capture waiting for the hook's bitmap */
    private static volatile ScreenshotManager oneOffCapture;
    /** the task of the running session, which takeScreenshot asks for a capture */
    private static volatile ScreenshotTask running;

    private final EventQueue eventQueue;
    private final Options options;
    private final Environment environment;
    private final ActivityLifecycleMonitor monitor;
    private final Listener listener;
    /**
     * Fed each successful capture's duration in process; its current delay gates ticks in run and
     * is sent as the "interval" parameter.
     */
    private final BackoffDelay delay;
    /**
     * The thread that receives the manager's results and runs process and send; quit stops it.
     */
    private final HandlerThread handlerThread;
    private final Handler handler;
    private final ScreenshotManager manager;
    private volatile Encryptor encryptor;

    private volatile boolean quit;
    private volatile boolean muted;
    private volatile boolean activityPaused;
    /** set while a capture or an upload runs */
    private volatile boolean locked;
    /** when the running capture started; 0 while none runs */
    private volatile long captureStart;
    private volatile long lastScreenshotTime;
    private volatile HashedBitmap lastHash;
    private volatile CaptureSession capture;
    /**
     * The upload in flight, or the last one that failed; while it is set, run re-sends it instead
     * of capturing.
     */
    private ScreenshotUploader failedUpload;
    /**
     * Numbers frames from 1; raised once per frame that reaches JPEG, and shared by the upload and
     * its view tree event so the two can be matched.
     */
    private int seq;

    public ScreenshotTask(EventQueue eventQueue, Options options, Environment environment, ActivityLifecycleMonitor monitor, Listener listener) {
        this.eventQueue = eventQueue;
        this.options = options;
        this.environment = environment;
        this.monitor = monitor;
        this.listener = listener;
        this.delay = new BackoffDelay(options.getScreenshotInterval());
        this.handlerThread = new HandlerThread("lanviza-screenshot-handler", Thread.MIN_PRIORITY);
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        // One manager serves every tick; its results come back through Sink on handlerThread.
        this.manager = new ScreenshotManager(ScreenshotManager.CaptureMode.MULTIPLE_USE, options, null, environment.getViewFilter(), handlerThread, new Sink());
        // The newest task replaces any earlier one for takeScreenshot; quit clears it only while
        // it is still this task.
        running = this;
    }

    @Override
    public void run() {
        // Quit, muted or paused ticks do nothing, not even the timeout check below.
        if (quit || muted || activityPaused) {
            return;
        }

        if (locked) {
            // captureStart is 0 during an upload or once the timeout fired, so the listener hears
            // of a slow capture once. With a start at 10000 and a tick at 13250, took is 3250,
            // over 3000, and the listener is told; locked stays set.
            long started = captureStart;
            long took = System.currentTimeMillis() - started;
            if (started > 0 && took > CAPTURE_TIMEOUT_MS) {
                captureStart = 0;
                listener.onScreenshotTooSlow(took);
            }
            return;
        }

        // Checked before the session state, so missing wifi is reported on every unlocked tick
        // even when no session is active.
        if (options.isVideoOnlyWifiEnabled() && !NetworkStatus.hasWifi()) {
            listener.onDataUnavailable();
            return;
        }

        if (environment.hasAppCrashed() || !environment.isSessionActive()) {
            return;
        }

        // After captureNext the time is 0, so this passes at once; otherwise, with a delay of 1000
        // and an unlock at 5000, ticks before 6000 return.
        if (System.currentTimeMillis() - lastScreenshotTime < delay.getCurrentDelay()) {
            return;
        }

        // The result paths in process, send and UploadCallback clear this through unlock.
        locked = true;
        // No new capture starts while a failed upload waits to be re-sent.
        if (failedUpload != null) {
            try {
                failedUpload.resend();
            } catch (Throwable e) {
                Log.e(Config.TAG, Strings.CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT, e);
                // A throw drops that upload and unlocks, so the next eligible tick captures anew.
                onUploadComplete();
            }
        } else {
            // Marks the start for the timeout check above; process sets it back to 0.
            captureStart = System.currentTimeMillis();
            manager.captureScreen(true);
        }
    }

    @Override
    public void quit() {
        quit = true;
        // Posts to a quit looper are not run, so results that arrive after this are dropped.
        handlerThread.quit();
        if (running == this) {
            running = null;
        }
    }

    public void mute() {
        muted = true;
    }

    public void unmute() {
        muted = false;
    }

    public void setEncryptor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    /**
     * From now on the app's hook draws the screen; its bitmap comes back through addBitmap.
     */
    public void setHook(Runnable hook) {
        manager.setCallback(hook);
    }

    public void setHiddenRectsProvider(Consumer<Consumer<Rect[]>> provider) {
        manager.requestViewTree(provider);
    }

    /**
     * The last upload may show a view that is hidden now: the next tick captures and uploads.
     */
    public void onHiddenViewsChanged() {
        captureNext();
    }

    /**
     * A bitmap that no hook waits for is uploaded as the next screenshot.
     */
    public void addBitmap(final Bitmap bitmap) {
        // deliverBitmap is false when no capture waits for a hook bitmap; the bitmap then goes to
        // process with no view tree, no rects and 0 as its duration, which is also what
        // delay.adjust receives.
        if (!manager.deliverBitmap(bitmap)) {
            process(bitmap, null, null, 0L);
        }
    }

    /**
     * No captures while an activity is paused, between screens.
     */
    public void onActivityPaused() {
        activityPaused = true;
    }

    public void onActivityStopped() {
        // A stopped activity makes the next allowed tick capture without waiting out the interval.
        captureNext();
    }

    public void onActivityResumed() {
        activityPaused = false;
        captureNext();
    }

    private void captureNext() {
        // Forgetting the hash keeps the next frame from being dropped as unchanged, and a time of
        // 0 lets the interval check in run pass at once.
        lastHash = null;
        lastScreenshotTime = 0;
    }

    @Override
    public String getSessionData() {
        return sessionToken(environment);
    }

    private static String sessionToken(Environment environment) {
        // Read at each call, so a capture gets the token of the session current when it starts.
        Session session = environment.getSession();
        return session != null ? session.getSessionToken() : null;
    }

    /**
     * Runs on the screenshot thread.
     */
    private void process(final Bitmap bitmap, final ViewNode tree, final List<ViewRect> rects, final long took) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared first so the timeout check in run cannot fire while the result is
                // processed or uploaded.
                captureStart = 0;
                if (bitmap == null) {
                    // A failed capture leaves the delay unadjusted and waits a full interval
                    // before the next try.
                    unlock();
                    return;
                }
                // Every successful capture adjusts the delay, including unchanged and black ones.
                delay.adjust(took);

                // An unchanged screen is not sent again. The hash is kept even for a black frame.
                if (lastHash != null && !lastHash.differsFrom(bitmap)) {
                    unlock();
                    return;
                }
                lastHash = new HashedBitmap(bitmap);
                if (BitmapUtils.isBlackBitmap(bitmap)) {
                    Log.d(Config.TAG, Strings.BLACK_SCREENSHOT_IGNORING);
                    unlock();
                    return;
                }
                // send runs on this thread too, so seq is only changed here.
                send(bitmap, tree, rects, took);
            }
        });
    }

    private void send(Bitmap bitmap, ViewNode tree, List<ViewRect> rects, long took) {
        try {
            // Read once so the checks and the uploader see the same encryptor even if setEncryptor
            // runs meanwhile.
            Encryptor encryptor = this.encryptor;
            // A key that was set but is not valid lets nothing out in plain.
            if (encryptor != null && encryptor.getSettings() == null) {
                // The frame is dropped and failedUpload cleared.
                onUploadComplete();
                return;
            }

            float scale = options.getVideoScaling();
            // With a scale of 0.5, a 1080 x 1920 capture becomes 540 x 960; the casts round down.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, options.getJpegQuality(), jpeg);
            // Raised only after compression succeeds, so a throw above uses no number.
            seq++;

            // getSettings is not null here whenever encryptor is set, since the check above
            // returned otherwise.
            boolean encrypted = encryptor != null && encryptor.getSettings().isEnabled();
            // The view tree goes through the event queue unencrypted, so it is only queued when
            // uploads are not encrypted.
            if (!encrypted && tree != null) {
                Map<String, Object> event = new HashMap<String, Object>(2);
                event.put("seq", seq);
                event.put("viewNode", tree);
                eventQueue.add(new Event(Event.EVENT_TYPE_VIEWTREE, event));
            }

            // this.capture comes from Sink.getSession at capture start and is only null before the
            // first managed capture; a bitmap from addBitmap reuses the last one.
            CaptureSession capture = this.capture != null ? this.capture : new CaptureSession(getSessionData());
            Activity activity = monitor.getCurrentActivity();
            Map<String, String> params = new HashMap<String, String>(8);
            params.put("sessionToken", capture.getSessionToken());
            params.put("seq", String.valueOf(seq));
            params.put("timestamp", String.valueOf(System.currentTimeMillis()));
            // The activity shown at upload time, which may differ from the one captured.
            params.put(Strings.ACTIVITY_NAME, activity != null ? activity.getClass().getName() : "NONE");
            params.put("type", String.valueOf(IMAGE_TYPE_SCREENSHOT));
            // The key holds the capture's duration in ms, not a time of day.
            params.put("lastScreenshotTime", String.valueOf(took));
            params.put("interval", String.valueOf(delay.getCurrentDelay()));
            if (rects != null && !rects.isEmpty()) {
                // Only the first rect is sent.
                params.put("extra", adsExtra(rects.get(0)));
            }

            // size is the plain JPEG length, taken before any encryption.
            ScreenshotUploader upload = new ScreenshotUploader(environment.getSession().getEventSender(), params, jpeg.toByteArray(), encryptor, capture, new UploadCallback(jpeg.size()));
            failedUpload = upload;
            upload.send();
            // Until the upload ends, failedUpload is the upload to re-send should it fail.
        } catch (Throwable e) {
            // Any throw, such as a failed allocation while scaling, drops the frame and unlocks.
            Log.e(Config.TAG, Strings.CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT, e);
            onUploadComplete();
        }
    }

    /**
     * {"ads":[{"network":…,"rect":[left,top,right,bottom]}]}, URI-encoded, for the first ad view.
     */
    private static String adsExtra(ViewRect ad) throws JSONException {
        // For a rect 0,100,320,150 the array is [0,100,320,150]; Uri.encode then escapes the
        // quotes, braces and brackets so the JSON fits one parameter value.
        JSONArray rect = new JSONArray();
        rect.put(ad.getRect().left).put(ad.getRect().top).put(ad.getRect().right).put(ad.getRect().bottom);
        JSONObject entry = new JSONObject().put("network", ad.getAdNetwork()).put("rect", rect);
        return Uri.encode(new JSONObject().put("ads", new JSONArray().put(entry)).toString());
    }

    private void unlock() {
        // Set when work ends, not when it starts, so the interval counts from the end of the last
        // capture or upload.
        lastScreenshotTime = System.currentTimeMillis();
        locked = false;
    }

    private void onUploadComplete() {
        // Without this the next tick would re-send instead of capturing.
        failedUpload = null;
        unlock();
    }

    private class UploadCallback extends HttpCallback {
        private final int size;

        UploadCallback(int size) {
            this.size = size;
        }

        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
            Log.v(Config.TAG, "Screenshot #" + seq + " sent, " + capture);
            listener.onScreenshotSent(size);
            onUploadComplete();
        }

        /**
         * The upload stays in failedUpload, and the next eligible tick re-sends it.
         */
        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            Log.d(Config.TAG, "Failed to send screenshot #" + seq + ": " + (error != null ? error.getMessage() : content));
            listener.onDataUnavailable();
            // Restarts the interval, so the re-send waits a full delay after this failure.
            unlock();
        }
    }

    /**
     * Receives the task's captures, on the screenshot thread or the thread that drew them.
     */
    private class Sink implements ScreenshotSink {

        @Override
        public CaptureSession getSession() {
            // A fresh session per capture, kept in capture for send to tag the upload with.
            capture = new CaptureSession(getSessionData());
            return capture;
        }

        @Override
        public void onCaptured(Bitmap bitmap, ViewNode tree, Set<String> ids, List<ViewRect> rects, long took) {
            // The ids are not used by the task.
            process(bitmap, tree, rects, took);
        }

        @Override
        public void onFailed(CaptureFailure failure, long took) {
            // process treats a null bitmap as failure: it unlocks without adjusting the delay or
            // uploading.
            process(null, null, null, took);
        }

        @Override
        public void onCapturedBitmap(Bitmap bitmap, long took) {
            process(bitmap, null, null, took);
        }

        @Override
        public void onEvent(EventConstants eventName, String eventSubname) {
            LOG_REPORTER.onEvent(eventName, eventSubname);
        }
    }

    /**
     * Without a running task, the hook draws the screen for one-off captures.
     */
    public static void handleHook(Runnable hook) {
        oneOffHook = hook;
    }

    /**
     * Hands the hook's bitmap to the one-off capture waiting for it.
     */
    public static void handleBitmap(Bitmap bitmap) {
        // Read once so a concurrent clear between the check and the call has no effect.
        ScreenshotManager waiting = oneOffCapture;
        if (waiting != null) {
            waiting.deliverBitmap(bitmap);
        }
    }

    /**
     * The running task of this engine captures and uploads the screen at its next tick, changed or
     * not.
     */
    public static void takeScreenshot(Environment environment, ActivityLifecycleMonitor monitor) {
        ScreenshotTask task = running;
        // Only a task of the same environment is touched, so one engine cannot make another's task
        // capture.
        if (task != null && task.environment == environment) {
            task.captureNext();
        }
    }

    /**
     * Captures the screen once, for the callback: null without an activity, on failure, or after
     * 3 s without a result.
     */
    public static void captureScreenshot(final Environment environment, ActivityLifecycleMonitor monitor, ScreenshotCallback callback) {
        // Without an activity no manager or timeout is set up.
        if (monitor.getCurrentActivity() == null) {
            callback.onScreenshot(null);
            return;
        }

        TimedScreenshotSink sink = new TimedScreenshotSink(new SessionProvider() {
            @Override
            public String getSessionData() {
                return sessionToken(environment);
            }
        }, LOG_REPORTER, callback);
        // Each call makes its own single-use manager; the task's manager is not involved.
        final ScreenshotManager manager = new ScreenshotManager(ScreenshotManager.CaptureMode.SINGLE_USE, environment.getOptions(), null, environment.getViewFilter(), sink);
        Runnable hook = oneOffHook;
        if (hook != null) {
            manager.setCallback(hook);
            // Only one one-off capture receives hook bitmaps at a time; a later call replaces this
            // one.
            oneOffCapture = manager;
            sink.setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    // Cleared only while it is still this manager, so a newer capture's
                    // registration is kept when the sink runs this.
                    if (oneOffCapture == manager) {
                        oneOffCapture = null;
                    }
                }
            });
        }
        sink.scheduleTimeout(null);
        manager.captureScreen(true);
    }
}
