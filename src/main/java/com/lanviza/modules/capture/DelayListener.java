/*
 * Declares one callback that receives an updated delay value as a long.
 */
package com.lanviza.modules.capture;

public interface DelayListener {

    void onDelayChanged(long updatedDelay);
}
