/*
 * Coordinates a WebView-aware screenshot in asynchronous phases that share pendingCount and the
 * snapshots map. takeScreenshots installs a mutation-counting observer in each WebView. When the
 * last install reply arrives, VisualStateRequester waits for every WebView to report its visual
 * state and then renders with the SelectorQueryPainter. That painter queries selector boxes and
 * leads on to MutationCheckCallback and MutationRecheckTask. The CanvasSource listener gets
 * onStart on success paths and onEnd whenever the round is skipped.
 */
package com.lanviza.modules.capture;

import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanviza.events.constants.EventConstants;
import com.lanviza.util.view.ViewFinder;
import com.lanviza.modules.capture.restore.OverlayRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * Installs DOM mutation observers in WebViews, masks elements matching the
 * given CSS selectors with black rectangles and skips screenshots when the
 * DOM or the WebView state changes while capturing.
 */
public class WebViewPainter {

    private static final String TAG = "WebViewPainter";
    /**
     * How long after drawing the mask MutationCheckCallback waits before it checks the WebViews again.
     */
    static final long MUTATION_DELAY_MS = 64;

    interface ScreenshotRequester {
        void requestScreenshot();
    }

    interface MutationCheckListener {
        void onMutationResult(OverlayRenderer renderer, JSONArray result);
    }

    final List<View> views;
    final ViewRenderer resultCallback;
    final CanvasSource listener;
    /**
     * One entry per WebView, created on first sight and kept as the baseline; later snapshots only
     * mark it done when they differ.
     */
    final Map<WebView, WebViewState> snapshots = new HashMap<>();
    /**
     * Counts the outstanding asynchronous requests of the current phase; each phase's last
     * callback is the one that brings it to zero, and takeScreenshots resets it.
     */
    final AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Set by MutationCheckCallback from the listener just before the masks are drawn.
     */
    Canvas canvas = null;

    private final OverlayRenderer painter;

    public WebViewPainter(Set<String> selectors,
                          List<View> hierarchy,
                          ViewRenderer callback,
                          CanvasSource source) {
        // The painter and mutation check keep a reference to this object and read its fields only
        // later, during a round.
        this.painter = createPainter(selectors);
        this.resultCallback = callback;
        this.listener = source;
        this.views = hierarchy;
    }

    final OverlayRenderer getPainter() {
        return painter;
    }

    final void evaluateScript(final WebView webView,
                              final String script,
                              final ValueCallback<String> callback
    ) {
        // Incrementing first keeps the count balanced even below KitKat, where the callback runs
        // immediately with null.
        pendingCount.incrementAndGet();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, callback);
        }
        else {
            callback.onReceiveValue(null);
        }
    }

    private void observeMutations(final WebView webView, final ViewRenderer callback) {
        // Each call builds its own requester, but only the one whose install reply brings the
        // count to zero runs.
        final ScreenshotRequester requester = createRequester(views, callback);

        final String script =
            "(function() {" +
            "    const body = document.getElementsByTagName('body')[0];" +
            "    const config = { attributes: true, childList: true, subtree: true };" +
            "    const callback = function(mutations) {" +
            "        body._lanviza_mutation_counter++;" +
            "    };" +
            "    const observer = new MutationObserver(callback);" +
            "    observer.observe(body, config);" +
            "    body._lanviza_mutation_counter = 0;" +
            "    body._lanviza_mutation_observer = observer;" +
            "})();";

        evaluateScript(webView, script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Any reply, including null, counts as done; the last one starts the visual-state
                // phase.
                if (pendingCount.decrementAndGet() == 0) {
                    requester.requestScreenshot();
                }
            }
        });
    }

    void refreshSnapshot(WebView webView) {
        updateSnapshot(webView, false);
    }

    /**
     * With isSameScroll true, only scale and scroll are compared; with false, the full state
     * including drawing cache and drawing time is compared. A new WebViewState is built either
     * way, which also forces a hardware layer.
     */
    void updateSnapshot(WebView webView, boolean isSameScroll) {
        if (!snapshots.containsKey(webView)) {
            snapshots.put(webView, new WebViewState(webView));
        }
        else {
            WebViewState oldState = snapshots.get(webView);
            WebViewState newState = new WebViewState(webView);
            if (!isSameScroll) {
                if (!oldState.equals(newState)) {
                    oldState.markDone();
                }
            } else if (!oldState.isSameScroll(newState)) {
                oldState.markDone();
            }
        }
    }

    private MutationCheckListener createMutationCheck(final Set<String> selectors) {
        return new MutationCheckCallback(this, selectors);
    }

    private OverlayRenderer createPainter(final Set<String> selectors) {
        final MutationCheckListener checkListener = createMutationCheck(selectors);
        return new SelectorQueryPainter(this, selectors, checkListener);
    }

    private ScreenshotRequester createRequester(final List<View> hierarchy,
                                                final ViewRenderer callback) {
        return new VisualStateRequester(this, hierarchy, callback);
    }

    public void takeScreenshots() {
        int numberOfWebViews = 0;

        // Below Marshmallow, where visual-state callbacks are unavailable, any WebView causes the
        // round to be skipped; with none, the round renders without masks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            listener.log(EventConstants.I, "Installing WebView mutation observers...");
            // Clearing both gives each round fresh baselines and a zero count.
            snapshots.clear();
            pendingCount.set(0);

            for (View root : views) {
                final List<WebView> found = ViewFinder.findViews(root, WebView.class);
                for (WebView webview : found) {
                    numberOfWebViews++;
                    observeMutations(webview, resultCallback);
                }
            }

            if (numberOfWebViews == 0) {
                resultCallback.render(null);
                listener.onStart();
                listener.log(EventConstants.I, "Took a screenshot with 0 WebViews");
            }
        }
        else {
            for (View root : views) {
                final List<WebView> found = ViewFinder.findViews(root, WebView.class);
                for (WebView webview : found) {
                    numberOfWebViews++;
                }
            }

            if (numberOfWebViews > 0) {
                listener.onEnd();
            }
            else {
                resultCallback.render(null);
                listener.onStart();
                listener.log(EventConstants.I, "Took a screenshot with 0 WebViews");
            }
        }
    }

}
