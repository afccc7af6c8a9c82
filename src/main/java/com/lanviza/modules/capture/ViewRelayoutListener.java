/*
 * A single hook that receives the root of a view tree together with the capture's flags.
 */
package com.lanviza.modules.capture;

import android.view.View;

/**
 * Fixes the layout of views that would otherwise draw wrongly into a capture.
 */
public interface ViewRelayoutListener {

    void fixLayouts(View root, CaptureFlags flags);
}
