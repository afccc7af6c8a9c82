package com.lanviza.utils.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.lanviza.utils.Device;
import com.lanviza.utils.common.VersionCompare;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as its manifest declares it, and the device data sent at session start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppAndDeviceInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void manifestPermissionsAndActivitiesAreReadFromThePackage() {
        assertEquals("com.lanviza", AppInfo.getPackageName(context));
        assertTrue(AppInfo.isPermissionsListedInManifest(context, "android.permission.INTERNET"));
        assertFalse(AppInfo.isPermissionsListedInManifest(context, "android.permission.REQUEST_INSTALL_PACKAGES"));
        assertFalse(AppInfo.isActivityAvailable(context, Activity.class));
        assertFalse(AppInfo.isPermissionsListedInManifest(null, "android.permission.INTERNET"));
    }

    @Test
    public void appUpdateIsSeenOnlyForAHigherVersionCode() {
        assertTrue(VersionCompare.isNewer(5L, 4L));
        assertFalse(VersionCompare.isNewer(4L, 4L));
        assertFalse(VersionCompare.isNewer(3L, 4L));
    }

    @Test
    public void deviceDataHasHardwareOsScreenAndLocale() throws Exception {
        JSONObject data = new Device().getDeviceData(context);
        for (String key : new String[]{"manufacturer", "model", "osVersion", "sdkInt", "screenWidth", "screenHeight", "screenDensity", "locale", "timeZone"}) {
            assertTrue(key, data.has(key));
        }
        assertEquals(35, data.getInt("sdkInt"));
    }
}
