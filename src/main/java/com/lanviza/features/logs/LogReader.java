package com.lanviza.features.logs;

import com.lanviza.util.lifecycle.Muteable;
import com.lanviza.util.lifecycle.Quittable;

/**
 * A log reader thread of {@link com.lanviza.modules.logs.LogReader}, as the engine holds it.
 */
public interface LogReader extends Muteable, Quittable {

    void start();
}
