package com.norletix.audio.interfaces;

public interface VolumeCallback {

    /**
     * @param level the volume of the user's latest audio, as AudioDataUtils.computeLevel gives it
     */
    void onVolumeLevel(String userId, int level);
}
