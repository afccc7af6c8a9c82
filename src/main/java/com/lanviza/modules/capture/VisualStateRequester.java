/*
 * Second phase of the WebView capture, run once every mutation observer is installed. For each
 * WebView it raises pendingCount and posts a visual-state callback whose VisualStateListener
 * counts back down. The render therefore starts only after each WebView has reported a frame
 * reflecting its state at posting time. With no WebViews, it renders at once without a painter.
 */
package com.lanviza.modules.capture;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.events.constants.EventConstants;
import com.lanviza.util.view.ViewFinder;

import java.util.List;

class VisualStateRequester implements WebViewPainter.ScreenshotRequester {

    final WebViewPainter painter;
    final List<View> views;
    final ViewRenderer resultCallback;

    VisualStateRequester(final WebViewPainter parent,
                         final List<View> roots,
                         final ViewRenderer callback) {
        this.painter = parent;
        this.views = roots;
        this.resultCallback = callback;
    }

    @Override
    public void requestScreenshot() {
        int numberOfWebViews = 0;

        for (final View view : views) {
            final List<WebView> found = ViewFinder.findViews(view, WebView.class);
            for (final WebView webview : found) {
                numberOfWebViews++;
                painter.pendingCount.incrementAndGet();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The WebView's hash code serves as the request id, letting the listener
                    // ignore completions posted for other requests.
                    final long requestId = webview.hashCode();
                    webview.postVisualStateCallback(
                        requestId,
                        new VisualStateListener(this, webview, requestId)
                    );
                }
                else {
                    painter.listener.onEnd();
                }
            }
        }

        if (numberOfWebViews == 0) {
            painter.listener.log(EventConstants.I, "Took a screenshot with 0 WebViews");
            resultCallback.render(null);
            painter.listener.onStart();
        }
    }
}
