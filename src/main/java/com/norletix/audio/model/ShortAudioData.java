/*
 * Carries 16-bit PCM samples and their context tag through the AudioData base.
 */
package com.norletix.audio.model;

/**
 * 16-bit PCM audio.
 */
public class ShortAudioData extends AudioData<short[]> {

    public ShortAudioData() {
    }

    public ShortAudioData(short[] data, String context) {
        super(data, context);
    }
}
