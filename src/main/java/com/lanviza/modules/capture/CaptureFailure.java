package com.lanviza.modules.capture;

/**
 * Why a capture produced no screenshot.
 */
public enum CaptureFailure {
    /** no bitmap of the screen's size could be allocated */
    OUT_OF_MEMORY,
    /** drawing the views threw */
    DRAW_ERROR,
    /** a WebView changed while its hidden elements were being masked */
    WEBVIEW_CHANGED
}
