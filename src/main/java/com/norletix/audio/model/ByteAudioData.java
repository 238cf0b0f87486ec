package com.norletix.audio.model;

/**
 * Encoded audio (or any byte audio data).
 */
public class ByteAudioData extends AudioData<byte[]> {

    public ByteAudioData() {
    }

    public ByteAudioData(byte[] data, String context) {
        super(data, context);
    }
}
