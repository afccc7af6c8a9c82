/*
 * Static reads of the host app's PackageManager data. Each method queries with the flags it needs
 * and turns a missing package into null, 0 or false; the manifest checks catch every Exception, so
 * a null context also gives false.
 */
package com.lanviza.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The host app as PackageManager describes it: names, versions, installer, target SDK, signature,
 * the permissions its manifest requests and the activities it declares. A package that cannot be
 * read gives null, 0 or false.
 */
public class PackageUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        try {
            // Flags 0 are enough for the basic fields; versionName is null when the manifest sets
            // none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static long getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // API 28 added the long code that includes versionCodeMajor; older releases have only
            // the int field, which is widened to long.
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The label users see under the launcher icon.
     */
    public static String getAppName(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getTargetSdkVersion(PackageManager packageManager, String packageName) {
        try {
            // Gives 0 when the package is not found.
            return packageManager.getApplicationInfo(packageName, 0).targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The store or tool that installed the app; null when it was side-loaded or is unknown.
     */
    public static String getInstallerPackageName(Context context) {
        try {
            // IllegalArgumentException is what this call throws for a package that is not
            // installed; it becomes null here.
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * SHA-256 of the first signing certificate, in lower-case hex; null when the app has none.
     */
    public static String getPackageSignature(Context context) {
        try {
            // GET_SIGNATURES fills the signing certificates; only the first one is hashed.
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) {
                // Each digest byte becomes two hex digits, e.g. byte -1 masked to 255 gives "ff",
                // so 32 bytes give 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // SHA-256 is a required MessageDigest algorithm in Java, so this branch mostly covers
            // a package that cannot be found.
            return null;
        }
    }

    /**
     * Whether the app's manifest requests the permission (granted or not). False when the context
     * is gone or the package cannot be read.
     */
    public static boolean isPermissionsListedInManifest(Context context, String permission) {
        try {
            // GET_PERMISSIONS fills requestedPermissions, which is null when the manifest requests
            // no permissions.
            String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // An exact string match, so the full name such as android.permission.CAMERA must be
            // passed.
            return requested != null && Arrays.asList(requested).contains(permission);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether the app's manifest declares the activity. False when the context is gone.
     */
    public static boolean isActivityAvailable(Context context, Class<?> activityClass) {
        try {
            // An undeclared activity makes getActivityInfo throw NameNotFoundException, which the
            // catch turns into false.
            return context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
