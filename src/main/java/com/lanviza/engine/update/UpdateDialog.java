/*
 * Declares only the calls the engine makes on a prompt. NoUpdateDialog is the implementation used
 * before initialisation: every call there is a no-op and getNewVersion gives null, so a caller
 * cannot count on a location.
 */
package com.lanviza.engine.update;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The new-version prompt as SessionEngine drives it: the service's 101 answer goes in through
 * setResponse, show puts the prompt on the current activity, and it stays pending until the user
 * answers or it is given up.
 */
public interface UpdateDialog {

    boolean isPending();

    void dismiss();

    /**
     * @param inBackground true while the app is in the background
     */
    void show(Activity activity, boolean inBackground);

    void setResponse(JSONObject response);

    /**
     * @return where the new version is downloaded from
     */
    String getNewVersion();
}
