package com.lanviza.features.monitors;

import com.lanviza.modules.capture.HiddenViews;

/**
 * The ids of the views hidden from capture, under the name SessionEngine uses for the start
 * request.
 */
public class WatchedViewIds extends HiddenViews {
}
