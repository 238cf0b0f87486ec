/*
 * Controls playback of one file: set a path, start, stop, pause, resume and seek, read total,
 * played and remaining times, and register status, data and progress callbacks.
 */
package com.norletix.audio.music;

public interface MusicPlayer {

    void setDataSource(String filePath);

    void start();

    void stop();

    boolean isPlay();

    boolean isPause();

    void pause();

    void resume();

    void reset();

    void setStatusListener(PlayStatusListener playStatusListener);

    void setListener(PlayStatusListener playStatusListener);

    void setMusicDataCallback(MusicDataCallback musicDataCallback);

    void seekTo(long timesUs);

    long getDuration();

    long getPlayedDuration();

    long getRemainDuration();

    void setPlayProgressCallback(PlayProgressCallback playProgressCallback);
}
