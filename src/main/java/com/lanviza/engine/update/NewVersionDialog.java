/*
 * Implements UpdateDialog by delegating each method to the matching AutoUpdateObject method; the
 * UpdateListener is passed to the parent unchanged.
 */
package com.lanviza.engine.update;

import android.app.Activity;

import com.lanviza.engine.AutoUpdateObject;

import org.json.JSONObject;

/**
 * SessionEngine's name for {@link AutoUpdateObject}: the "new version" dialog, then
 * AutoUpdateActivity (or the browser) for the download. Result codes are AutoUpdateObject's.
 */
public class NewVersionDialog extends AutoUpdateObject implements UpdateDialog {

    public NewVersionDialog(UpdateListener listener) {
        super(listener);
    }

    @Override
    public boolean isPending() {
        // Pending for as long as the parent says the dialog should be visible.
        return isDialogShouldBeVisible();
    }

    @Override
    public void dismiss() {
        dismissNewVersionDialog();
    }

    @Override
    public void show(Activity activity, boolean inBackground) {
        showNewVersionDialog(activity, inBackground);
    }

    @Override
    public void setResponse(JSONObject response) {
        setData(response);
    }

    @Override
    public String getNewVersion() {
        // Returns the parent's upgrade URL.
        return getUpgradeUrl();
    }
}
