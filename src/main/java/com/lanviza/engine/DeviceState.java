/*
 * Adds nothing: the constructor passes the context to DeviceServices unchanged.
 */
package com.lanviza.engine;

import android.content.Context;

/**
 * The system services under the name SessionEngine uses.
 */
class DeviceState extends DeviceServices {

    DeviceState(Context context) {
        super(context);
    }
}
