/*
 * Builds a new JSON object of device facts on each call, from Build constants, the context's
 * display metrics and the default locale and time zone.
 */
package com.lanviza.utils.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device data sent with a session start, a crash and a feedback: hardware, OS, screen and
 * locale.
 */
public class DeviceInfo {

    public JSONObject collect(Context context) {
        JSONObject data = new JSONObject();
        // put throws the checked JSONException only for a null key or a non-finite number, and
        // these values are neither; had one thrown, the fields put so far would still be returned.
        try {
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("brand", Build.BRAND);
            data.put("model", Build.MODEL);
            data.put("device", Build.DEVICE);
            data.put("osVersion", Build.VERSION.RELEASE);
            data.put("sdkInt", Build.VERSION.SDK_INT);
            // widthPixels and heightPixels are in pixels for the display's current orientation.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            data.put("screenWidth", metrics.widthPixels);
            data.put("screenHeight", metrics.heightPixels);
            data.put("screenDensity", metrics.densityDpi);
            data.put("locale", Locale.getDefault().toString());
            data.put("timeZone", TimeZone.getDefault().getID());
        } catch (JSONException ignored) {
        }
        return data;
    }
}
