package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.Lifecycle;
import com.lanviza.config.Options;
import com.lanviza.crashhandler.CrashHelper;
import com.lanviza.events.Event;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.net.NetworkStatus;
import com.lanviza.library.net.RestClient;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.Encipher;
import com.lanviza.utils.HashedBitmap;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ThreadUtils;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timer task that, on each tick, either re-sends the last failed upload or starts a new capture.
 * Captured frames are processed on a dedicated handler thread. screenshotLocked allows only one
 * capture or upload cycle at a time.
 */
public class UpdateScreenShotTask extends TimerTask {

    private final UpdateScreenShotTaskCallback callback;
    private final Options options;
    private final EventQueue eventQueue;
    private final AppStateProvider stateProvider;
    private final Handler screenshotHandler;
    public static final int IMAGE_TYPE_SCREENSHOT = 0;
    static final long SINGLE_USE_TIMEOUT_MS = 2000;
    private boolean sessionPaused = false;
    private volatile boolean isScreenshotTaskAborted = false;
    private volatile boolean screenshotLocked = false;
    private Bitmap newScreenshot = null;
    private PixelsData newPixelsData = null;
    private ViewNode newView = null;
    private Set<String> textOnScreen = null;
    private List<AdView> newAdViews = null;
    private HashedBitmap lastScreenShotHash = null;
    private long lastScreenshotTime = 0;
    private int screenshotSeq = 0;
    /**
     * Starts as SENT, so the first tick captures instead of re-sending.
     */
    private PreviousScreenShotSendStatus previousScreenShotSendStatus = PreviousScreenShotSendStatus.SENT;
    private RestClient restClient;
    private ScreenshotPostHolder screenshotPostHolder;
    private Encipher encipher = null;
    private final ScreenCapture screenCapture;
    private AdaptiveInterval adaptiveInterval;
    private long timeTookToLastScreenshot;
    private final HandlerThread handlerThread;

    private enum PreviousScreenShotSendStatus {
        SENT,
        FAILED_ENCRYPTED,
        FAILED_UNENCRYPTED
    }

    public UpdateScreenShotTask(
            EventQueue eventQueue,
            Options options,
            AppStateProvider stateProvider,
            Lifecycle lifecycle,
            UpdateScreenShotTaskCallback callback
    ) {
        this.eventQueue = eventQueue;
        this.options = options;
        this.stateProvider = stateProvider;
        this.callback = callback;
        this.adaptiveInterval = new AdaptiveInterval(options.getScreenshotInterval());
        setRestClient(stateProvider.session().getRestClient());
        // The callbacks post to screenshotHandler, which is created after this object. They are
        // expected later, from takeScreenshot calls made by run().
        this.screenCapture = new ScreenCapture(ScreenCapture.Purpose.MULTIPLE_USE, options, lifecycle, stateProvider.getHiddenViews(), new ScreenCaptureListener() {
            @Override
            public void onNewScreenshot(Bitmap screenshot, ViewNode view, Set<String> textOnScreen, List<AdView> adViews) {
                newScreenshot = screenshot;
                newAdViews = adViews;
                newView = view;
                UpdateScreenShotTask.this.textOnScreen = textOnScreen;

                screenshotHandler.post(newScreenshotHandler);
                stateProvider.session().setCurrentBitmap(screenshot);
            }

            @Override
            public void onNewScreenshot(Bitmap screenshot, long timeTook) {
                timeTookToLastScreenshot = timeTook;
                // Feeds the measured capture time into the adaptive interval. The four-argument
                // overload above does not.
                adaptiveInterval.updateInterval(timeTookToLastScreenshot);
                stateProvider.session().setCurrentBitmap(screenshot);
                newScreenshot = screenshot;
                newAdViews = null;
                newView = null;
                textOnScreen = null;
                screenshotHandler.post(newScreenshotHandler);
            }

            @Override
            public void onNewScreenshot(PixelsData screenshot, long timeTook) {
                timeTookToLastScreenshot = timeTook;
                adaptiveInterval.updateInterval(timeTookToLastScreenshot);
                stateProvider.session().setCurrentBitmap(screenshot);
                // Cleared so the handler builds the bitmap from the pixel data instead.
                newScreenshot = null;
                newPixelsData = screenshot;
                newAdViews = null;
                newView = null;
                textOnScreen = null;
                screenshotHandler.post(newScreenshotHandler);
            }

            @Override
            public SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder surfaceHolder) {
                return new BitmapSurfaceHolder(surfaceHolder);
            }
        });

        handlerThread = new HandlerThread("lanviza-screenshot-handler", Thread.MIN_PRIORITY);
        handlerThread.start();
        screenshotHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void run() {
        // Each check below returns early without taking the lock, so a skipped tick leaves no
        // state behind.
        if (isScreenshotTaskAborted) return;
        if (restClient == null) {
            Log.d(Config.TAG, "restClient is not set!!");
            return;
        }

        if (sessionPaused) {
            return;
        }

        if (options.isVideoOnlyWifiEnabled() && !NetworkStatus.hasWifi()) {
            // Skip video upload if not connected to wifi
            callback.onNetworkUnavailable();
            return;
        }

        if (CrashHelper.hasAppCrashed()) {
            return;
        }

        if (!stateProvider.isValidSession()) {
            return;
        }

        if (screenshotLocked) {
            return;
        }

        // lastScreenshotTime is set when a cycle ends (upload done, failed or frame dropped), so
        // the interval counts from the end of the previous cycle. With an interval of 1000 and a
        // cycle ending at 5000, ticks before 6000 do nothing.
        if (System.currentTimeMillis() - lastScreenshotTime < adaptiveInterval.getInterval()) {
            return;
        }

        // screenshotLocked is set back to false by newScreenshotHandler or by the upload callbacks.
        if (previousScreenShotSendStatus != PreviousScreenShotSendStatus.SENT && screenshotPostHolder != null) {
            // A failed upload is retried before any new capture. Its holder is kept until an
            // upload succeeds.
            screenshotLocked = true;
            resendPreviousScreenshot(screenshotPostHolder);
        } else {
            screenshotLocked = true;
            screenCapture.takeScreenshot();
        }
    }

    public void quit() {
        handlerThread.quit();
    }

    /**
     * One-off capture that copies the bitmap. On the main thread the screen is drawn at once; on
     * another thread this waits up to SINGLE_USE_TIMEOUT_MS for the main thread to draw it. It
     * returns null when nothing was captured.
     */
    public static BitmapAndViewNode takeScreenshot(
            final AppStateProvider stateProvider,
            final Lifecycle lifecycle
    ) {
        final BitmapAndViewNode[] result = new BitmapAndViewNode[1];
        final CountDownLatch captured = new CountDownLatch(1);
        new ScreenCapture(ScreenCapture.Purpose.SINGLE_USE, stateProvider.getOptions(), lifecycle, stateProvider.getHiddenViews(), new ScreenCaptureListener() {
            @Override
            public void onNewScreenshot(Bitmap newScreenshot, ViewNode viewNode, Set<String> textOnScreen, List<AdView> adViews) {
                if (newScreenshot != null) {
                    result[0] = new BitmapAndViewNode(Bitmap.createBitmap(newScreenshot), viewNode);
                }
                captured.countDown();
            }

            @Override
            public void onNewScreenshot(Bitmap screenshot, long timeTook) {

            }

            @Override
            public void onNewScreenshot(PixelsData screenshot, long timeTook) {

            }

            @Override
            public SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder surfaceHolder) {
                return new BitmapSurfaceHolder(surfaceHolder);
            }
        }).takeScreenshot();
        if (!ThreadUtils.isMainThread()) {
            try {
                captured.await(SINGLE_USE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        return result[0];
    }

    public void setSessionPaused(boolean sessionPaused) {
        this.sessionPaused = sessionPaused;
    }

    public void sendBitmap(Bitmap bitmap) {
        // Takes no lock. A bitmap not consumed by the external provider goes straight to the
        // handler.
        if (screenCapture.tryConsumingExternalScreenshot(bitmap)) {
            return;
        }

        this.newScreenshot = bitmap;
        screenshotHandler.post(newScreenshotHandler);
    }


    public void setEncipher(Encipher encipher) {
        this.encipher = encipher;
    }

    public void setRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    public void setExternalScreenshotProvider(Runnable screenshotTrigger) {
        screenCapture.setExternalScreenshotProvider(screenshotTrigger);
    }

    /**
     * Called only when the status is not SENT. A throw is treated as completion, which drops the
     * pending screenshot so the loop cannot stay locked on it.
     */
    private void resendPreviousScreenshot(ScreenshotPostHolder previousScreenshot) {
        try {
            Log.d(Config.TAG, "Resending previous screenshot");
            switch (previousScreenShotSendStatus) {
                case FAILED_ENCRYPTED:
                    restClient.addEncryptedScreenshot(previousScreenshot.params, previousScreenshot.jpegByteArray, previousScreenshot.screenshotResponseHandler);
                    break;
                case FAILED_UNENCRYPTED:
                    restClient.addScreenshot(previousScreenshot.params, previousScreenshot.jpegByteArray, previousScreenshot.screenshotResponseHandler);
                    break;
            }
        } catch (Throwable e) { //out of memory error cases are handled.
            Log.e(Config.TAG, Strings.CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT, e);
            onScreenshotUploadComplete();
        }
    }

    /**
     * Keeps screenshotPostHolder so the next eligible tick re-sends it. The encryption flag
     * selects which upload call is used.
     */
    private void onScreenshotUploadFailure(boolean encrypted) {
        previousScreenShotSendStatus = encrypted ? PreviousScreenShotSendStatus.FAILED_ENCRYPTED : PreviousScreenShotSendStatus.FAILED_UNENCRYPTED;
        screenshotLocked = false;
        lastScreenshotTime = System.currentTimeMillis();
    }

    /**
     * Clears the retry holder and releases the lock for the next tick.
     */
    private void onScreenshotUploadComplete() {
        previousScreenShotSendStatus = PreviousScreenShotSendStatus.SENT;
        screenshotPostHolder = null;
        newScreenshot = null;
        screenshotLocked = false;
        lastScreenshotTime = System.currentTimeMillis();
    }

    /**
     * Runs only on the screenshot handler thread, so the reused stream below is touched by one
     * thread at a time.
     */
    private Runnable newScreenshotHandler = new Runnable() {
        private ByteArrayOutputStream jpegByteArrayOutputStream = new ByteArrayOutputStream();
        private final WeakHashMap<WebView, String> adWebViewToUrl = new WeakHashMap<WebView, String>(2);

        @Override
        public void run() {
            if (newPixelsData != null) {
                // The pixel buffer is converted to big-endian and flipped before it can become an
                // ARGB_8888 bitmap.
                newPixelsData.bitmapBuffer = BitmapUtils.makeBigEndianAndFlip(newPixelsData.getBitmapBuffer(), newPixelsData.getWidth(), newPixelsData.getHeight());
                newScreenshot = Bitmap.createBitmap(newPixelsData.bitmapBuffer, newPixelsData.getWidth(), newPixelsData.getHeight(), Bitmap.Config.ARGB_8888);
                newPixelsData = null;
            }

            // newScreenshot arrives from the screenshot callback.
            if (null == newScreenshot) {
                screenshotLocked = false; // unlock screenshot task.
                return;
            }

            // When compareTo returns false, the frame is dropped without upload and the interval
            // restarts.
            if (lastScreenShotHash != null && !lastScreenShotHash.differsFrom(newScreenshot)) {
                newScreenshot = null;
                newView = null;
                textOnScreen = null;
                screenshotLocked = false;
                lastScreenshotTime = System.currentTimeMillis();
                return;
            }

            // Stored before the black check and the upload, so the next frame is compared with
            // this one even if it is never sent.
            lastScreenShotHash = new HashedBitmap(newScreenshot);
            String activityName = "NONE";
            if (stateProvider.getCurrentActivityName() != null) {
                activityName = stateProvider.getCurrentActivityName();
            }
            sendScreenshot(activityName, newScreenshot, newView, textOnScreen);
        }

        private void sendScreenshot(String activityName, Bitmap bitmap, ViewNode view, Set<String> textOnScreen) {
            // All-black frames are discarded and the lock is released.
            if (BitmapUtils.isBlackBitmap(bitmap)) {
                Log.d(Config.TAG, Strings.BLACK_SCREENSHOT_IGNORING);
                newScreenshot = null;
                newView = null;
                UpdateScreenShotTask.this.textOnScreen = null;
                screenshotLocked = false;
                lastScreenshotTime = System.currentTimeMillis();
                return;
            }

            try {
                long now = System.currentTimeMillis();

                jpegByteArrayOutputStream.reset();
                int quality = options.getJpegQuality();
                // Each dimension is scaled and truncated, e.g. 1080x1920 at 0.5 gives 540x960. A
                // scale yielding 0 makes createScaledBitmap throw, which ends in the Throwable
                // handler below.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * options.getVideoScaling()), (int) (bitmap.getHeight() * options.getVideoScaling()), true);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpegByteArrayOutputStream);

                // Incremented before the events are queued, so the events and the upload share one
                // seq. It also advances when the upload later fails.
                screenshotSeq++;

                // The view hierarchy and on-screen text are queued only when no encipher is set.
                if (null == encipher) {
                    if (view != null) {
                        Map<String, Object> params = new HashMap<String, Object>(2);

                        params.put("seq", screenshotSeq);
                        params.put("viewNode", view);

                        // event type 23: view hierarchy
                        Event event = new Event(Event.EVENT_TYPE_VIEWTREE, params);
                        eventQueue.add(event);
                    }
                }

                if (null == encipher && textOnScreen != null && textOnScreen.size() > 0) {
                    Map<String, Object> params = new HashMap<String, Object>(2);

                    params.put("seq", screenshotSeq);
                    params.put("textOnScreen", new ArrayList<String>(textOnScreen));

                    // event type 28: text on screen
                    Event event = new Event(Event.EVENT_TYPE_TEXT_ON_SCREEN, params);
                    eventQueue.add(event);
                }

                Map<String, String> params = new HashMap<String, String>(8);

                params.put("sessionToken", stateProvider.session().getToken());
                params.put("seq", String.valueOf(screenshotSeq));
                params.put("timestamp", String.valueOf(now));
                params.put(Strings.ACTIVITY_NAME, activityName);
                params.put("type", String.valueOf(IMAGE_TYPE_SCREENSHOT));
                params.put("lastScreenshotTime", String.valueOf(timeTookToLastScreenshot));
                params.put("interval", String.valueOf(adaptiveInterval.getInterval()));

                if (newAdViews != null && newAdViews.size() > 0) {
                    analyzeScreenshotAds(newAdViews, params);
                }

                // The size is the unencrypted JPEG length and is reported to the callback on
                // success.
                ScreenshotResponseHandler screenshotResponseHandler = new ScreenshotResponseHandler(jpegByteArrayOutputStream.size());
                byte[] jpegByteArray = jpegByteArrayOutputStream.toByteArray();
                // Kept so a failed upload can be re-sent on a later tick.
                screenshotPostHolder = new ScreenshotPostHolder(params, jpegByteArray, screenshotResponseHandler);
                if (encipher != null) {
                    Log.v(Config.TAG, "Sending out encrypted screenshot of " + jpegByteArray.length + " bytes");
                    byte[] encryptedByteArray = encipher.encrypt(jpegByteArray);
                    screenshotPostHolder = new ScreenshotPostHolder(params, encryptedByteArray, screenshotResponseHandler);
                    Log.v(Config.TAG, "Encrypted array is " + encryptedByteArray.length + " bytes");
                    screenshotResponseHandler.setEncrypted(true);
                    restClient.addEncryptedScreenshot(params, encryptedByteArray, screenshotResponseHandler);
                } else {
                    screenshotResponseHandler.setEncrypted(false);
                    restClient.addScreenshot(params, jpegByteArray, screenshotResponseHandler);
                }

            } catch (GeneralSecurityException ignored) {
                // Unable to send screenshot
                onScreenshotUploadComplete();
            } catch (Throwable e) { //out of memory error cases are handled.
                Log.e(Config.TAG, Strings.CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT, e);
                onScreenshotUploadComplete();
            }
        }

        // Reports only the first ad view, as URI-encoded JSON under "extra", shaped as
        // {"ads":[{"network":..,"rect":[left,top,right,bottom]}]}.
        private void analyzeScreenshotAds(List<AdView> newAdViews, Map<String, String> params) throws JSONException {
            String destinationUrl = null;
            List<WebView> searchResult = ViewUtils.filter(newAdViews.get(0).getView(), WebView.class);

            if (searchResult != null && searchResult.size() > 0) {
                WebView webView = searchResult.get(0);
                if (adWebViewToUrl.containsKey(webView)) {
                    destinationUrl = adWebViewToUrl.get(webView);
                }
            }

            JSONObject root = new JSONObject();
            JSONArray ads = new JSONArray();
            JSONObject ad = new JSONObject();
            ad.put("network", newAdViews.get(0).getAdNetwork());
            JSONArray rect = new JSONArray();
            rect.put(newAdViews.get(0).getRect().left);
            rect.put(newAdViews.get(0).getRect().top);
            rect.put(newAdViews.get(0).getRect().right);
            rect.put(newAdViews.get(0).getRect().bottom);
            ad.put("rect", rect);
            if (destinationUrl != null)
                ad.put("destinationUrl", destinationUrl);
            ads.put(ad);
            root.put("ads", ads);

            params.put("extra", Uri.encode(root.toString()));
        }
    };

    /**
     * One handler per upload. The encrypted flag tells a failure which retry path to record.
     */
    private class ScreenshotResponseHandler extends AsyncHttpResponseHandler {
        private boolean encrypted = false;
        private int screenshotSize;

        private ScreenshotResponseHandler(int sizeOfScreenshot) {
            super();
            this.screenshotSize = sizeOfScreenshot;
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            Log.d(Config.TAG, "Failed to send screenshot # " + screenshotSeq + ", Message: " + error.getMessage());
            // Also reported on every failed upload, and the previous screenshot is kept for a
            // resend.
            callback.onNetworkUnavailable();
            onScreenshotUploadFailure(encrypted);
        }

        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
            callback.onScreenshotSentSuccessfully(screenshotSize);
            onScreenshotUploadComplete();
        }

        void setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
        }
    }

    public interface UpdateScreenShotTaskCallback {
        void onScreenshotTooLong(long timeToTakeScreenshot);

        void onScreenshotSentSuccessfully(int screenshotSize);

        void onNetworkUnavailable();
    }
}
