/*
 * Turns each AudioSample into RequestParams and sends them through the session's RestClient,
 * logging only failures. All checks run before anything is built: a null sample, null data, an
 * invalid session or a session without a client each end the call with a debug log.
 */
package com.lanviza.modules.audio;

import android.util.Log;

import com.lanviza.AudioSample;
import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.engine.Session;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;

import java.io.ByteArrayInputStream;

/**
 * Uploads the audio samples the app hands over, each as one multipart call to the session's
 * endpoint: the audio part, its content type and its start in seconds since the session start.
 * Samples given without a running session are dropped.
 */
public class AudioReporter {
    private final AppStateProvider stateProvider;

    public AudioReporter(AppStateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    public void sendAudioRecording(AudioSample sample) {
        Session session = stateProvider.session();
        if (sample == null || sample.getData() == null || !stateProvider.isValidSession() || session.getRestClient() == null) {
            Log.d(Config.TAG, "Audio sample dropped, there is no session");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("sessionToken", session.getToken());
        params.put("contentType", sample.getContentType());
        // Milliseconds become seconds. A sample at 1,000,012,500 with the session started at
        // 1,000,000,000 gives 12500 / 1000.0, which is sent as 12.5.
        params.put("timestamp", String.valueOf((sample.getTimestamp() - stateProvider.getSessionStartTime()) / 1000.0));
        // A stream goes into the file parts without a file name, so it reports nofilename.
        params.put("audio", new ByteArrayInputStream(sample.getData()));
        session.getRestClient().addAudioRecording(params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                Log.e(Config.TAG, "Failed to send audio sample", error);
            }
        });
    }
}
