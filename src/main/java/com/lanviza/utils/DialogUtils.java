/*
 * Builds AlertDialog builders and ProgressDialogs with THEME_DEVICE_DEFAULT_LIGHT, so the SDK's
 * screens share one look, and dismisses dialogs without letting a failure escape.
 */
package com.lanviza.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.lanviza.Config;

/**
 * Dialogs of the SDK's screens, in the device's default theme, and a dismiss that never throws.
 */
public class DialogUtils {

    public static AlertDialog.Builder getDialogBuilder(Context context) {
        return new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    public static ProgressDialog getProgressDialog(Context context) {
        return new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    /**
     * Dismisses a dialog that may be null, already gone, or whose window is no longer attached.
     */
    public static void safeDismiss(DialogInterface dialog) {
        if (dialog == null) {
            // A null dialog is allowed, so callers can dismiss one that was never created.
            return;
        }
        try {
            dialog.dismiss();
        } catch (Throwable throwable) {
            Log.w(Config.TAG, "Could not dismiss dialog", throwable);
        }
    }
}
