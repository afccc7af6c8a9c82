/*
 * Re-lays out the given view in place and flags it for a fresh layout, meant to be posted as a
 * Runnable; any error is logged as a warning rather than thrown.
 */
package com.lanviza.modules.capture;

import android.util.Log;
import android.view.View;

import com.lanviza.Config;

public class RecyclerViewLayoutFix implements Runnable {

    private final View view;

    public RecyclerViewLayoutFix(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // Passing its current bounds keeps position and size unchanged while still running its
            // layout.
            view.layout(
                    view.getLeft(),
                    view.getTop(),
                    view.getRight(),
                    view.getBottom());
            view.forceLayout();

            Log.d(Config.TAG, "Applied compatibility fix for RecyclerView: " + view.toString());
        } catch (Throwable error) {
            Log.w(Config.TAG, "Cannot apply compatibility fix for RecyclerView", error);
        }
    }
}
