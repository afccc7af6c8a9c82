package com.lanviza.engine;

import android.content.Context;

/**
 * SessionEngine's name for {@link DeviceServices}.
 */
class DeviceState extends DeviceServices {

    DeviceState(Context context) {
        super(context);
    }
}
