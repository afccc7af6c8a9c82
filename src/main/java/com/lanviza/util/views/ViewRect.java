/*
 * Gives AdView the name the view renderer's rect collection uses; ViewFinder.collectRects builds
 * these from each ad's screen bounds.
 */
package com.lanviza.util.views;

import android.graphics.Rect;
import android.view.View;

import com.lanviza.modules.capture.AdView;

/**
 * A rect the view renderer collects from a rendered window: an {@link AdView}.
 */
public class ViewRect extends AdView {

    public ViewRect(String adNetwork, View view, Rect rect) {
        super(adNetwork, view, rect);
    }
}
