/*
 * Holds the update-prompt place until the engine is initialised. Every call does nothing, so
 * isPending is always false and getNewVersion is always null, which callers of that method must
 * handle.
 */
package com.lanviza.engine.update;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The prompt before the engine is initialised: never pending, shows nothing.
 */
public class NoUpdateDialog implements UpdateDialog {

    @Override
    public boolean isPending() {
        return false;
    }

    @Override
    public void dismiss() {
    }

    @Override
    public void show(Activity activity, boolean inBackground) {
    }

    @Override
    public void setResponse(JSONObject response) {
    }

    @Override
    public String getNewVersion() {
        return null;
    }
}
