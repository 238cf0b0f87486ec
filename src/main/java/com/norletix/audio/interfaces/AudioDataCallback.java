package com.norletix.audio.interfaces;

/**
 * Receives audio data; the type tells how to cast it (see AudioConstants: 2 short[] PCM,
 * 4 encoded ByteAudioData or byte[]).
 */
public interface AudioDataCallback {

    void onData(int type, Object data, int level);
}
