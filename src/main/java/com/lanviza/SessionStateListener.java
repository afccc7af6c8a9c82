/*
 * Callbacks for the recording session's lifecycle and for the update offer and its download; an
 * app implements all of them and registers through addSessionStateListener.
 */
package com.lanviza;

/**
 * Tells the app what happens to the recorded session and to the new-version offer.
 */
public interface SessionStateListener {

    void onSessionStarted(String sessionUrl);

    void onSessionStopped();

    void onSessionFailed();

    /**
     * The length is given as whole seconds in a long.
     */
    void onSessionLengthReached(long seconds);

    void onAutoUpdateAvailable(String upgradeUrl);

    void onNoAutoUpdateAvailable();

    void onAutoUpdateDismissed();

    void onAutoUpdateDownloadStarted();

    void onAutoUpdateDownloadFailed();

    void onAutoUpdateDownloadCompleted();
}
