package com.norletix.audio.music;

import com.lib.commonlib.task.BaseTask;
import com.lib.commonlib.utils.MLog;

/**
 * Holds shared player state. start and stop toggle playFlag, and stop also wakes a paused loop;
 * subclasses run the actual playback loop and read these fields.
 */
public abstract class MusicPlayerTask extends BaseTask implements MusicPlayer {

    protected String filePath;
    protected volatile boolean playFlag = false;
    protected PlayStatusListener playStatusListener;
    protected PlayStatusListener playListener;
    protected MusicDataCallback musicDataCallback;
    protected PlayProgressCallback playProgressCallback;

    protected long duration = 0;
    protected long playedDuration = 0;
    protected long remainDuration = 0;
    protected long seekPostion = 0;
    protected long seekPostionCache = 0l;

    // pause 控制: each player waits on its own lock
    protected final Object pause = new Object();
    /**
     * Volatile so the playback thread sees a pause set from another thread.
     */
    protected volatile boolean pauseFlag = false;

    @Override
    public boolean isPlay() {
        return playFlag;
    }

    @Override
    public void start() {
        playFlag = true;
    }

    @Override
    public void stop() {
        playFlag = false;
        // Wakes a paused playback loop so it can end.
        resume();
    }

    @Override
    public boolean isPause() {
        return pauseFlag;
    }

    @Override
    public void pause() {
        pauseFlag = true;
    }

    @Override
    public void resume() {
        pauseFlag = false;
        synchronized (pause) {
            pause.notify();
        }
    }

    @Override
    public void reset() {

    }

    /**
     * Call this from the playback loop. It blocks while paused until resume notifies. The flag is
     * checked again under the lock, so a resume just before the wait is not lost; any wake-up
     * continues playback.
     */
    protected void pauseAction() {
        if(pauseFlag) {
            synchronized (pause) {
                try {
                    MLog.i("pause play music");
                    if (pauseFlag) {
                        pause.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setDataSource(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void setStatusListener(PlayStatusListener playStatusListener) {
        this.playStatusListener = playStatusListener;
    }

    @Override
    public void setListener(PlayStatusListener playStatusListener) {
        this.playListener = playStatusListener;
    }

    @Override
    public void setMusicDataCallback(MusicDataCallback musicDataCallback) {
        this.musicDataCallback = musicDataCallback;
    }

    @Override
    public void seekTo(long timesUs) {
        // Clamped to 0..duration. Subclasses detect the request by comparing it with
        // seekPostionCache.
        seekPostion = timesUs < 0 ? 0 : timesUs;
        if(seekPostion > duration) {
            seekPostion = duration;
        }
    }

    @Override
    public long getPlayedDuration() {
        return playedDuration;
    }

    @Override
    public long getRemainDuration() {
        return remainDuration;
    }

    public long getSeekPostionCache() {
        return seekPostionCache;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setPlayProgressCallback(PlayProgressCallback playProgressCallback) {
        this.playProgressCallback = playProgressCallback;
    }
}
