/*
 * Holds the details of an available update and drives the prompt that offers it. setData must run
 * first: until it parses successfully, isDataMissing stays true and showNewVersionDialog drops any
 * prompt without reporting anything. showNewVersionDialog checks the device and manifest, then
 * builds a prompt once and keeps it across calls. The Yes button opens AutoUpdateActivity, or a
 * browser at downloadUrl when the install permission is absent. Every way the update stops reaches
 * AutoUpdateListener.onError with one of the NO_UPGRADE_REASON codes.
 */
package com.lanviza.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.utils.DebugUtils;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PackageUtils;
import com.lanviza.utils.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateObject {

    private String appName, newVersion, upgradeUrl, downloadUrl;
    private boolean isDataMissing = true;
    private AlertDialog newVersionDialog;
    private ActivityConsumerAutoUpdatePrompt deferredDialogPrompt;
    private final AutoUpdateListener listener;
    /**
     * Codes passed to onError: 0 when no usable activity exists, 1 when setData fails to parse, 2
     * when the user taps No, 3 and 4 when AutoUpdateActivity reports a cancel, 5 when
     * AutoUpdateActivity is not in the manifest, and 6 when the install permission is missing and
     * there is no downloadUrl.
     */
    public static final int
            NO_UPGRADE_REASON_NO_ACTIVITY = 0,
            NO_UPGRADE_REASON_INTERNAL_ERROR = 1,
            NO_UPGRADE_REASON_USER_SELECTED_NO = 2,
            NO_UPGRADE_REASON_USER_CANCELLED_UPGRADE = 3,
            NO_UPGRADE_REASON_USER_CANCELLED_PERMISSIONS = 4,
            NO_UPGRADE_REASON_MISSING_AUTO_UPDATE_ACTIVITY = 5,
            NO_UPGRADE_REASON_MISSING_REQUEST_INSTALL_PACKAGES_PERMISSION = 6;

    public AutoUpdateObject(AutoUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * appName, newVersion and upgradeUrl are required, and downloadUrl is optional (empty when
     * absent). If parsing fails, isDataMissing is true and the kept prompt is dropped, so
     * showNewVersionDialog does nothing. Fields read before the failing key keep their new values.
     */
    public void setData(JSONObject json) {
        try {
            this.appName = json.getString("appName");
            this.newVersion = json.getString("newVersion");
            this.upgradeUrl = json.getString("upgradeUrl");
            this.downloadUrl = json.optString("downloadUrl");
            this.isDataMissing = false;
        } catch (JSONException e) {
            isDataMissing = true;
            deferredDialogPrompt = null;
            Log.d(Config.TAG, "Fail to update, can parse data", e);
            listener.onError(NO_UPGRADE_REASON_INTERNAL_ERROR);
        }
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    /**
     * The first call with a non-null activity builds the prompt and keeps it until the user taps
     * yes or the data is dropped. Later calls reuse it with whatever activity they pass. When
     * isIgnoreCancel is true, the prompt shows nothing.
     */
    public void showNewVersionDialog(final Activity currentActivity, boolean isIgnoreCancel) {
        // An existing prompt skips every check below, so those checks run only on the call that
        // first builds it.
        if (deferredDialogPrompt != null) {
            deferredDialogPrompt.promptDialog(currentActivity, isIgnoreCancel);
            return;
        } else {
            // With a null activity no prompt is built, so the only possible outcomes are the error
            // branches below or doing nothing.
            if (currentActivity != null) {
                deferredDialogPrompt = new ActivityConsumerAutoUpdatePrompt() {
                    @Override
                    public void promptDialog(final Activity currentActivity, boolean isIgnoreCancel) {
                        if (isIgnoreCancel) {
                            // no need for consuming cancel any longer
                            return;
                        }
                        final String yesButton, noButton, dialogTitle, dialogMessage;
                        dialogTitle = "New version is available";
                        dialogMessage = "Would you like to download and install the new version?";
                        yesButton = "Yes";
                        noButton = "No";
                        String message = dialogMessage;
                        // The storage hint is decided when the dialog is built, so each showing
                        // checks the permission again.
                        if (!PermissionUtils.isStoragePermissionAvailable(currentActivity)) {
                            message = message + " (Storage permission will be required)";
                        }
                        newVersionDialog = DialogUtils.getDialogBuilder(currentActivity)
                                .setTitle(dialogTitle)
                                .setMessage(message)
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_popup_sync)
                                .setPositiveButton(yesButton,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Above Android 7.1, a manifest without
                                                // REQUEST_INSTALL_PACKAGES sends the user to the
                                                // browser. The check at build time has already
                                                // required a non-empty downloadUrl for this case.
                                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && !PackageUtils.isPermissionsListedInManifest(currentActivity, "android.permission.REQUEST_INSTALL_PACKAGES")) {
                                                    startAutoUpdateBrowserActivity(currentActivity);
                                                } else {
                                                    startAutoUpdateActivity(currentActivity);
                                                }
                                                // Cleared only after the activity starts, because
                                                // startAutoUpdateActivity puts appName into the
                                                // intent. Once it is null, isDialogShouldBeVisible
                                                // returns false, and a later request builds and
                                                // checks a new prompt.
                                                newVersionDialog = null;
                                                appName = null;
                                                deferredDialogPrompt = null;
                                            }

                                        })
                                .setNegativeButton(noButton,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // No clears the data and the prompt, so showing the
                                                // dialog again needs a fresh setData call.
                                                reset();
                                                listener.onError(NO_UPGRADE_REASON_USER_SELECTED_NO);
                                            }
                                        })
                                .create();
                        // A finishing activity gets no dialog, but the prompt is kept. Any
                        // exception from show is logged instead of being rethrown.
                        if (!currentActivity.isFinishing()) {
                            try {
                                newVersionDialog.show();
                            } catch (Exception e) {
                                DebugUtils.log("AutoUpdateObject.showNewVersionDialog() threw exception while showing dialog", e);
                            }
                        }
                    }
                };
            }
        }
        // The order matters: missing data drops the prompt silently and comes first. Each later
        // failure calls reset, which also drops the prompt, before onError.
        if (isDataMissing) {
            deferredDialogPrompt = null;
        } else if (currentActivity == null && !isIgnoreCancel) {
            Log.d(Config.TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            reset();
            listener.onError(NO_UPGRADE_REASON_NO_ACTIVITY);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1
                && !PackageUtils.isPermissionsListedInManifest(currentActivity, "android.permission.REQUEST_INSTALL_PACKAGES")
                && TextUtils.isEmpty(downloadUrl)) {
            // The browser fallback needs downloadUrl, so only an empty value makes the
            // permission's absence fatal.
            Log.w(Config.TAG, "android.permission.REQUEST_INSTALL_PACKAGES is not listed in your Manifest, AutoUpdate will not be available. Please add <uses-permission android:name=\"android.permission.REQUEST_INSTALL_PACKAGES\"/>");
            reset();
            listener.onError(NO_UPGRADE_REASON_MISSING_REQUEST_INSTALL_PACKAGES_PERMISSION);
        } else if (!PackageUtils.isActivityAvailable(currentActivity, AutoUpdateActivity.class)) {
            Log.w(Config.TAG, "AutoUpdateActivity is not listed in your Manifest, AutoUpdate will not be available. Please add <activity android:name=\"com.lanviza.activities.AutoUpdateActivity\"/>");
            reset();
            listener.onError(NO_UPGRADE_REASON_MISSING_AUTO_UPDATE_ACTIVITY);
        } else if (deferredDialogPrompt != null) {
            deferredDialogPrompt.promptDialog(currentActivity, isIgnoreCancel);
        }
    }

    public void dismissNewVersionDialog() {
        // Dismissing leaves appName and the prompt in place, so isDialogShouldBeVisible stays true
        // and a later showNewVersionDialog shows the same prompt again.
        if (newVersionDialog != null && newVersionDialog.isShowing()) {
            newVersionDialog.dismiss();
            newVersionDialog = null;
        }
    }

    /**
     * True from a setData call that reached appName until Yes or reset clears it. A parse failure
     * on a later key still leaves appName set.
     */
    public boolean isDialogShouldBeVisible() {
        return (appName != null);
    }

    /**
     * Setting isDataMissing makes later showNewVersionDialog calls do nothing until setData
     * succeeds again. downloadUrl is left as it was.
     */
    private void reset() {
        newVersionDialog = null;
        appName = null;
        newVersion = null;
        upgradeUrl = null;
        isDataMissing = true;
        deferredDialogPrompt = null;
    }

    private void startAutoUpdateActivity(Activity currentActivity) {
        if ((currentActivity != null) && !currentActivity.isFinishing()) {
            // The listener is handed to AutoUpdateActivity before the intent starts, so its
            // callbacks reach this object. Cancels reset the data and report an error, while
            // download progress is passed straight to the caller's listener.
            AutoUpdateActivity.setListener(new AutoUpdateActivity.AutoUpdateActivityListener() {
                @Override
                public void updateCanceled() {
                    reset();
                    listener.onError(NO_UPGRADE_REASON_USER_CANCELLED_UPGRADE);
                }

                @Override
                public void cancelUpdateBecauseOfPermissions() {
                    reset();
                    listener.onError(NO_UPGRADE_REASON_USER_CANCELLED_PERMISSIONS);
                }

                @Override
                public void onDownloadStarted() {
                    listener.onDownloadStarted();
                }

                @Override
                public void onDownloadCompleted() {
                    listener.onCompleted();
                }
            });
            Intent intent = new Intent(currentActivity, AutoUpdateActivity.class);
            // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK.
            // Together they clear the existing task before AutoUpdateActivity starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("appName", appName);
            intent.putExtra("newVersion", newVersion);
            intent.putExtra("upgradeUrl", upgradeUrl);
            intent.putExtra("isUpgradeMandatory", false);
            currentActivity.startActivity(intent);
        } else {
            Log.d(Config.TAG, "Fail to update, there is no Activity");
            reset();
            listener.onError(NO_UPGRADE_REASON_NO_ACTIVITY);
        }
    }

    private void startAutoUpdateBrowserActivity(Activity currentActivity) {
        if ((currentActivity != null) && !currentActivity.isFinishing()) {
            // The browser path registers no AutoUpdateActivity listener, so onDownloadStarted and
            // onCompleted are never reported for it.
            Uri downloadUri = Uri.parse(downloadUrl);
            Uri uri = downloadUri.buildUpon().build();
            currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            Log.d(Config.TAG, "Fail to update, there is no Activity");
            reset();
            listener.onError(NO_UPGRADE_REASON_NO_ACTIVITY);
        }
    }

    private interface ActivityConsumerAutoUpdatePrompt {
        void promptDialog(Activity activity, boolean isIgnoreCancel);
    }

    public interface AutoUpdateListener {
        void onError(int reason);
        void onDownloadStarted();
        void onCompleted();
    }
}
