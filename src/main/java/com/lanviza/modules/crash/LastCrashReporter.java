/*
 * A subclass of CrashState that adds one method, which reads the last crash time through the
 * parent's getLastCrashTime.
 */
package com.lanviza.modules.crash;

import android.content.Context;

import com.lanviza.features.crash.CrashState;

/**
 * The older engine's name for {@link CrashState}.
 */
public class LastCrashReporter extends CrashState {

    /**
     * @return when the last session crashed (ms since the epoch), or 0 when it did not
     */
    public long lastSessionCrashedTime(Context context) {
        // The value comes straight from getLastCrashTime; nothing is cached here.
        return getLastCrashTime(context);
    }
}
