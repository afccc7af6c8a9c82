/*
 * Holds one recorded audio clip as final fields: its bytes, MIME type and start time. The array is
 * stored and returned as the same object, so changes the caller makes to it later show through
 * getData.
 */
package com.lanviza;

/**
 * A piece of recorded audio that the app hands to the session.
 */
public class AudioSample {

    private final byte[] data;
    private final String contentType;
    private final long timestamp;

    /**
     * @param data        the encoded audio
     * @param contentType its MIME type, such as "audio/aac"
     * @param timestamp   when the recording started, in epoch milliseconds
     */
    public AudioSample(byte[] data, String contentType, long timestamp) {
        this.data = data;
        this.contentType = contentType;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public String getContentType() {
        return contentType;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
