/*
 * Draws the masking stage of a WebView screenshot. For each WebView under the painter's roots and
 * each CSS selector, it pauses the WebView's timers and queues a task that draws the given
 * renderer and then runs a page script. The script collects the bounding boxes of matching
 * elements, reads and removes the mutation counter and observer installed earlier, and returns
 * both to SelectorRectCallback. That callback fills masks and, when the last reply arrives, hands
 * them to the mutation check. An instance draws only once.
 */
package com.lanviza.modules.capture;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.events.constants.EventConstants;
import com.lanviza.util.view.ViewFinder;
import com.lanviza.modules.capture.restore.OverlayRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class SelectorQueryPainter implements OverlayRenderer {

    final WebViewPainter painter;
    final Set<String> selectors;
    final WebViewPainter.MutationCheckListener mutationCheck;
    /**
     * The screen rectangles of the matched elements, from every query of the round.
     */
    final List<RectF> masks = new ArrayList<>();

    /**
     * Set on the first draw that has a canvas; later draws return at once, so a round issues its
     * queries only once.
     */
    private boolean started;

    SelectorQueryPainter(final WebViewPainter parent,
                         final Set<String> selectors,
                          WebViewPainter.MutationCheckListener checkListener) {
        this.painter = parent;
        this.selectors = selectors;
        this.mutationCheck = checkListener;
        this.started = false;
    }

    /**
     * The selector is placed inside a single-quoted JavaScript string exactly as given. The result
     * has the form [[count], [[left, top, right, bottom], ...]]. Because the script disconnects
     * the observer, the count covers the mutations since installation.
     */
    private String buildSelectorScript(final String selector) {
        return "(function() {" +
            "    var elements = document.querySelectorAll('"+ selector +"');" +
            "    var output = [];" +
            "    for (var i=0; i<elements.length; i++) {" +
            "        var box = elements[i].getBoundingClientRect();" +
            "        var size = [box.left, box.top, box.right, box.bottom];" +
            "        output.push(size);" +
            "    }" +
            "    const body = document.getElementsByTagName('body')[0];" +
            "    const count = body._lanviza_mutation_counter;" +
            "    const observer = body._lanviza_mutation_observer;" +
            "    observer.disconnect();" +
            "    delete body._lanviza_mutation_observer;" +
            "    delete body._lanviza_mutation_counter;" +
            "    return [[count], output];" +
            "})();";
    }

    @Override
    public void draw(final Canvas canvas, final OverlayRenderer renderer) {
        if (started) {
            return;
        }

        // Without a canvas the round ends before started is set, so a later call with a canvas can
        // still run.
        if (canvas == null) {
            painter.listener.onEnd();
            return;
        }

        started = true;
        int numberOfWebViews = 0;

        final List<Runnable> queue = new ArrayList<>();

        for (View root : painter.views) {
            final List<WebView> found = ViewFinder.findViews(root, WebView.class);
            for (final WebView webview : found) {
                painter.refreshSnapshot(webview);

                numberOfWebViews++;
                if (selectors.size() > 0) {
                    for (final String selector : selectors) {

                        final String script = buildSelectorScript(selector);

                        // Timers are paused once per selector; SelectorRectCallback resumes them
                        // after each reply.
                        webview.pauseTimers();

                        final SelectorRectCallback scriptCallback =
                            new SelectorRectCallback(this, root, webview);
                        final Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                renderer.draw(canvas, null);
                                painter.evaluateScript(webview, script, scriptCallback);
                            }
                        };
                        queue.add(task);
                    }
                }
                else {
                    if (painter.pendingCount.decrementAndGet() == 0) {
                        painter.resultCallback.render(null);
                        painter.listener.onStart();
                        painter.listener.log(EventConstants.I, "Took a screenshot with 0 hidden WebView elements");
                    }
                }
            }
        }

        if (numberOfWebViews == 0) {
            painter.resultCallback.render(null);
            painter.listener.onStart();
            painter.listener.log(EventConstants.I, "Took a screenshot with 0 WebViews");
        }

        // Tasks run only after every WebView has been scanned, and each evaluateScript raises
        // pendingCount before its script is sent, so SelectorRectCallback can tell the last reply
        // by the counter returning to zero.
        for (Runnable next : queue) {
            next.run();
        }
    }

}
