/*
 * Decides, from the API level and the granted permission, whether the app may write to its
 * external cache dir.
 */
package com.lanviza.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permission checks.
 */
public class PermissionUtils {

    /**
     * Whether the update file can be written to the app's external cache dir. From API 19 that dir
     * needs no permission; before, WRITE_EXTERNAL_STORAGE must be granted.
     */
    public static boolean isStoragePermissionAvailable(Context context) {
        // The check short-circuits, so the permission is only queried below API 19; newer devices
        // never depend on it.
        return Build.VERSION.SDK_INT >= 19
                || context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
