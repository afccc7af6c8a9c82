/*
 * Holds one detected ad: its network name, its view and its on-screen rect, all in final fields
 * set at construction. The getters return the same objects each time, not copies.
 */
package com.lanviza.modules.capture;

import android.graphics.Rect;
import android.view.View;

/**
 * An ad view found on a captured screen: its ad network, the view, and its rect on screen.
 */
public class AdView {

    private final String adNetwork;
    private final View view;
    private final Rect rect;

    public AdView(String adNetwork, View view, Rect rect) {
        this.adNetwork = adNetwork;
        this.view = view;
        this.rect = rect;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public View getView() {
        return view;
    }

    public Rect getRect() {
        return rect;
    }
}
