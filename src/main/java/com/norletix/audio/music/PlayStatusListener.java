/*
 * Status codes for playback start, finish, errors, pause and resume, delivered with a message
 * through onStatus.
 */
package com.norletix.audio.music;

public interface PlayStatusListener {

    static final int STATUS_START = 0;
    static final int STATUS_FINISH = 1;
    static final int STATUS_START_ERROR = 2;
    static final int STATUS_PLAY_ERROR = 3;
    static final int STATUS_PLAY_PAUSE = 4;
    static final int STATUS_PLAY_RESUME = 5;

    public void onStatus(int status, String info);
}
