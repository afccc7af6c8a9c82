/*
 * Adds getDeviceData to DeviceInfo as another name for the result of collect(context).
 */
package com.lanviza.utils;

import android.content.Context;

import com.lanviza.utils.device.DeviceInfo;

import org.json.JSONObject;

/**
 * LanviZaImpl's name for {@link DeviceInfo}.
 */
public class Device extends DeviceInfo {

    public JSONObject getDeviceData(Context context) {
        return collect(context);
    }
}
