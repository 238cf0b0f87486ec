package com.norletix.audio.music;

/**
 * All three values are in microseconds and are delivered on the main thread.
 */
public interface PlayProgressCallback {
    /**
     * 播放进度回调
     * @param duration 总长度(us)
     * @param playedProgressTime 已播放时长(us)
     * @param remainProgressTime 剩余播放时长(us)
     */
    public void onProgress(long duration, long playedProgressTime, long remainProgressTime);
}
