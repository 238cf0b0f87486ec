/*
 * Playback service contract: play a file path with a PlayCallback, stop, and ask whether playback
 * is active.
 */
package com.quadatra.voice.lib.interfaces;

public interface VoicePlayService {

    void startPlayVoice(String voicePath, PlayCallback callback);

    void stopPlayVoice();

    boolean isPlaying();

}
