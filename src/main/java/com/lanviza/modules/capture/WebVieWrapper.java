package com.lanviza.modules.capture;

import android.content.Context;
import android.webkit.WebView;

import com.lanviza.modules.capture.restore.WebViewWrapper;

/**
 * The older screenshot provider's name for {@link WebViewWrapper}.
 */
public class WebVieWrapper extends WebViewWrapper {

    public WebVieWrapper(Context context) {
        super(context);
    }

    public void setOriginalView(WebView webView) {
        setWebView(webView);
    }
}
