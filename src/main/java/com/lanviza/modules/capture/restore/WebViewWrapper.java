/*
 * A plain View whose onDraw asks a separate WebView to draw into this view's canvas; setWebView
 * chooses which WebView that is.
 */
package com.lanviza.modules.capture.restore;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

/**
 * The view placed above a WebView during a capture. It draws the WebView's content into the
 * software canvas; the scroll offset set on it selects the visible part of the page.
 */
public class WebViewWrapper extends View {

    /**
     * Null until setWebView is called; while it is null, onDraw draws nothing beyond what View
     * itself draws.
     */
    private WebView webView;

    public WebViewWrapper(Context context) {
        super(context);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A WebView that cannot draw into a software canvas leaves this area as it was.
        try {
            // Errors thrown here, OutOfMemoryError included, are caught, so this view's draw pass
            // carries on past a failing WebView.
            if (webView != null) {
                webView.draw(canvas);
            }
        } catch (OutOfMemoryError | Exception e) {
            // Do nothing
        }
    }
}
