package com.lanviza.util.view;

/**
 * The WebView capture code's name for {@link com.lanviza.util.views.ViewFinder}.
 */
public class ViewFinder extends com.lanviza.util.views.ViewFinder {
}
