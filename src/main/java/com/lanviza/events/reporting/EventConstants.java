package com.lanviza.events.reporting;

/**
 * Events a capture reports to its sink.
 */
public enum EventConstants {
    /** the capture failed; the detail names the {@link com.lanviza.modules.capture.CaptureFailure} */
    CAPTURE_FAILED
}
