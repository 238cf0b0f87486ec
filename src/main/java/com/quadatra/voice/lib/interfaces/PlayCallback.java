/*
 * Callback contract through which audio playback reports start, volume updates, completion, and
 * errors with a code and message.
 */
package com.quadatra.voice.lib.interfaces;

public interface PlayCallback {

    /**
     * 音频开始播放时回调
     */
    void onStart();

    /**
     * 音量改变时回调
     */
    void onVolume(int volumes, float seconds);

    /**
     * 音频播放结束时回调
     */
    void onFinish();

    /**
     * 音频播放错误时回调
     */
    void onError(int code, String msg);
}
