/*
 * Wraps the engine's Environment in an EnvironmentState for the parent and forwards each sample
 * unchanged to sendAudioRecording. It keeps no state of its own.
 */
package com.lanviza.features.audio;

import com.lanviza.AudioSample;
import com.lanviza.lifecycle.Environment;
import com.lanviza.lifecycle.EnvironmentState;
import com.lanviza.modules.audio.AudioReporter;

/**
 * SessionEngine's name for {@link AudioReporter}.
 */
public class AudioRecorder extends AudioReporter {

    public AudioRecorder(Environment environment) {
        super(new EnvironmentState(environment));
    }

    public void addSample(AudioSample sample) {
        sendAudioRecording(sample);
    }
}
