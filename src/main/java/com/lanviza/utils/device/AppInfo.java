/*
 * Adds getAppLabel as another name for PackageUtils.getAppName, passing the package manager and
 * package name straight through.
 */
package com.lanviza.utils.device;

import android.content.pm.PackageManager;

import com.lanviza.utils.PackageUtils;

/**
 * SessionEngine's name for {@link PackageUtils}.
 */
public class AppInfo extends PackageUtils {

    public static String getAppLabel(PackageManager packageManager, String packageName) {
        return getAppName(packageManager, packageName);
    }
}
