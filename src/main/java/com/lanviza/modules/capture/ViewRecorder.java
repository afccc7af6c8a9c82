/*
 * onViewsCaptured hands in the window roots, and capture sizes a reused bitmap, asks the rects
 * provider, runs fixLayouts and draws; drawing ends in onStart, which masks, adds the keyboard and
 * view tree and calls deliver, or in fail. The fields bitmap, canvas, views, rects, session and
 * startTime carry one capture from capture to onStart or onEnd, which the WebView path reaches
 * later. Results reach the sink through post, on resultHandler's thread when one was given. The
 * setters only change fields and flags read at the next capture.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;
import com.lanviza.Consumer;
import com.lanviza.events.CaptureMode;
import com.lanviza.events.CaptureSession;
import com.lanviza.events.reporting.EventConstants;
import com.lanviza.util.views.KeyboardCapture;
import com.lanviza.util.views.ViewRect;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Captures the shown windows by drawing their views into one bitmap on the UI thread, through a
 * {@link ViewRenderer}: windows in Z order, each at its place on screen, with hidden views, password
 * text and the app's hidden rects masked. When WebView capture is on and CSS selectors are masked,
 * a {@link WebViewPainter} masks the matching page elements first. The result goes to the sink, on
 * the given thread if there is one.
 */
public class ViewRecorder implements ViewSnapshotListener, CanvasSource {

    private final ViewFilter filter;
    private final Handler resultHandler;
    private final ScreenshotSink sink;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Drawing options shared with the renderer and layoutFixer; enabled from construction.
     */
    private final CaptureOptions flags = new CaptureOptions();
    private final ViewRelayoutListener layoutFixer = new ConstraintLayoutFixer();

    private int videoQuality;
    private long screenshotInterval;
    private boolean recordingViewTree;
    private boolean keyboardCapture;
    private boolean webViewCapture;
    private Set<String> maskedRegions = Collections.emptySet();
    private long captureDelay;
    private Consumer<Consumer<Rect[]>> rectsProvider;
    /**
     * Volatile because the app's provider may answer from another thread.
     */
    private volatile Rect[] hiddenRects;

    // The capture being drawn. Captures are drawn one at a time, on the UI thread.
    private Bitmap bitmap;
    private Canvas canvas;
    private List<View> views;
    private List<ViewRect> rects;
    private CaptureSession session;
    private long startTime;

    /**
     * @param thread where the sink receives results; null for the capturing thread
     */
    public ViewRecorder(ViewFilter filter, HandlerThread thread, ScreenshotSink sink) {
        this.filter = filter;
        this.resultHandler = thread != null ? new Handler(thread.getLooper()) : null;
        this.sink = sink;
        flags.setEnabled(true);
    }

    @Override
    public void onViewsCaptured(final View[] roots, final CaptureSession session) {
        // Taken before any delay, so took includes captureDelay: a 200 ms delay and 50 ms of
        // drawing report about 250.
        final long start = System.currentTimeMillis();
        session.setProvider(CaptureMode.Provider.VIEWS);
        // The delayed capture draws the roots given now, at the later time.
        if (captureDelay > 0) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    capture(roots, session, start);
                }
            }, captureDelay);
        } else {
            capture(roots, session, start);
        }
    }

    /**
     * Keeps the app's provider of rects to hide; it is asked again at every capture.
     */
    @Override
    public void onRectsRequested(Consumer<Consumer<Rect[]>> provider) {
        this.rectsProvider = provider;
    }

    private void capture(View[] roots, CaptureSession session, long start) {
        this.session = session;
        this.startTime = start;
        // Hidden windows are dropped here, and the rest ordered for drawing.
        this.views = shownByZ(roots);
        this.rects = new ArrayList<ViewRect>();

        // The bitmap takes the largest width and largest height of the shown roots: a 1080 x 2220
        // activity and a 1080 x 600 dialog give 1080 x 2220.
        int width = 0;
        int height = 0;
        for (View view : views) {
            width = Math.max(width, view.getWidth());
            height = Math.max(height, view.getHeight());
        }

        if (!flags.isEnabled() || width <= 0 || height <= 0) {
            // Disabled video or no drawable size still answers: the session is marked empty and
            // the sink gets a null bitmap.
            session.markEmpty();
            deliver(null, null);
            return;
        }

        try {
            // The bitmap is reused while the size holds; dropping the old one first lets it be
            // collected before the new allocation.
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = null;
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
        } catch (OutOfMemoryError e) {
            fail(CaptureFailure.OUT_OF_MEMORY);
            return;
        }
        // A reused bitmap still holds the previous frame, and the windows may not cover it all.
        bitmap.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(bitmap);

        // A provider that answers at once gives this capture's rects, a later answer the next one's.
        final Consumer<Consumer<Rect[]>> provider = rectsProvider;
        if (provider != null) {
            provider.accept(new Consumer<Rect[]>() {
                @Override
                public void accept(Rect[] value) {
                    hiddenRects = value;
                }
            });
        }

        try {
            for (View root : views) {
                // fixLayouts runs on every root before any is drawn.
                layoutFixer.fixLayouts(root, flags);
            }
            // rects is handed to the renderer, and the same list is what deliver sends on.
            ViewRenderer renderer = new ViewRenderer(canvas, views, rects, filter, flags);
            if (webViewCapture && !maskedRegions.isEmpty()) {
                // Here onStart is not called directly; the painter is handed this recorder as its
                // CanvasSource and ends the capture through onStart or onEnd.
                new WebViewPainter(maskedRegions, views, renderer, this).takeScreenshots();
            } else {
                renderer.render(null);
                onStart();
            }
        } catch (Throwable e) {
            Log.e(Config.TAG, "Exception while drawing view tree", e);
            // Any throw while preparing or drawing, including from the painter's start, becomes a
            // DRAW_ERROR failure.
            fail(CaptureFailure.DRAW_ERROR);
        }
    }

    /**
     * The views are drawn: masks the app's hidden rects, marks the keyboard and hands the bitmap on.
     */
    @Override
    public void onStart() {
        // Clears any transform the renderer left so the hidden rects are drawn in bitmap
        // coordinates.
        canvas.setMatrix(null);
        Rect[] hidden = hiddenRects;
        if (hidden != null) {
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            for (Rect rect : hidden) {
                // Rects are filled black, over the drawn views.
                canvas.drawRect(rect, paint);
            }
        }

        if (keyboardCapture) {
            for (View root : views) {
                // The keyboard is drawn after the masks, so a hidden rect does not cover it.
                KeyboardCapture.draw(canvas, root);
            }
        }

        ViewNode tree = null;
        if (recordingViewTree) {
            // The tree is built against the bitmap's size.
            tree = ViewUtils.getViewTreeJson(views, filter, bitmap.getWidth(), bitmap.getHeight(), new HashSet<String>());
        }
        // The session ends before the sink is called.
        session.end();
        deliver(bitmap, tree);
    }

    /**
     * The WebView capture was abandoned.
     */
    @Override
    public void onEnd() {
        fail(CaptureFailure.WEBVIEW_CHANGED);
    }

    @Override
    public Canvas getCanvas() {
        return canvas;
    }

    @Override
    public void onEvent(EventConstants eventName, String eventSubname) {
        sink.onEvent(eventName, eventSubname);
    }

    /**
     * The sink gets how long the capture took, in ms, where its parameter says start time: the
     * external provider hands on the same.
     */
    private void deliver(final Bitmap result, final ViewNode tree) {
        // Read now, since a later capture replaces the rects field before a posted result may run.
        final List<ViewRect> collected = rects;
        // For a start at 10000 and a delivery at 10180, took is 180.
        final long took = System.currentTimeMillis() - startTime;
        post(new Runnable() {
            @Override
            public void run() {
                // The ids are always null from this recorder.
                sink.onCaptured(result, tree, null, collected, took);
            }
        });
    }

    private void fail(final CaptureFailure failure) {
        final long took = System.currentTimeMillis() - startTime;
        post(new Runnable() {
            @Override
            public void run() {
                // The failure is reported as an event before onFailed.
                sink.onEvent(EventConstants.CAPTURE_FAILED, failure.name());
                sink.onFailed(failure, took);
            }
        });
    }

    private void post(Runnable result) {
        // Without a result thread the sink runs inline, on the thread that finished the capture.
        if (resultHandler != null) {
            resultHandler.post(result);
        } else {
            result.run();
        }
    }

    /**
     * @return the shown windows, lowest Z first (from API 21), so that higher windows draw on top
     */
    private static List<View> shownByZ(View[] roots) {
        // A copy, so the caller's array keeps its order.
        View[] ordered = Arrays.copyOf(roots, roots.length);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Arrays.sort is stable for objects, so windows with equal Z keep their given order;
            // below API 21 the given order is kept as is.
            Arrays.sort(ordered, new Comparator<View>() {
                @Override
                public int compare(View lhs, View rhs) {
                    return Float.compare(lhs.getZ(), rhs.getZ());
                }
            });
        }
        List<View> shown = new ArrayList<View>();
        for (View view : ordered) {
            // Filtered after sorting, so only shown windows count toward the bitmap size.
            if (view.isShown()) {
                shown.add(view);
            }
        }
        return shown;
    }

    public void setVideoEnabled(boolean enabled) {
        // When false, every capture answers with a null bitmap and an empty session.
        flags.setEnabled(enabled);
    }

    /**
     * The JPEG quality and the interval the sink compresses and paces captures with; the recorder
     * draws full-size bitmaps whenever it is asked.
     */
    public void setVideoQuality(int quality) {
        this.videoQuality = quality;
    }

    public void setScreenshotInterval(long interval) {
        this.screenshotInterval = interval;
    }

    public void setMaskingEnabled(boolean enabled) {
        flags.setMaskText(enabled);
    }

    /**
     * @param allInputs hide the text of every visible input, not only of passwords
     */
    public void setHideAllUserInput(boolean allInputs) {
        flags.setBlurInputs(allInputs);
    }

    public void setRecordingViewTree(boolean recording) {
        this.recordingViewTree = recording;
    }

    public void setKeyboardCapture(boolean capture) {
        this.keyboardCapture = capture;
    }

    public void setWebViewCapture(boolean capture) {
        this.webViewCapture = capture;
    }

    public void setMaskedRegions(Set<String> selectors) {
        // Null becomes an empty set, so the isEmpty check in capture needs no null test.
        this.maskedRegions = selectors != null ? selectors : Collections.<String>emptySet();
    }

    public void setCaptureDelay(long delay) {
        // Any value above 0 makes each capture wait that long on the main looper.
        this.captureDelay = delay;
    }

    /**
     * The renderer's fixes for AppBarLayout and NativeScript views.
     */
    public void setLayoutFixes(boolean appBar, boolean nativeScript) {
        flags.setAppBarLayoutFix(appBar);
        flags.setNativeScriptFix(nativeScript);
    }
}
