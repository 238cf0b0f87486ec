package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;

/**
 * Base of the microphone recorders. T is the type of the frames they deliver. Subclasses run the
 * recording and report through the three callbacks; context is handed back with each status.
 */
public abstract class BaseAudioRecord<T> {

    /**
     * volatile so that stop() from another thread ends the recording thread's loop.
     */
    protected volatile boolean isRecording = false;

    protected AudioParam audioParam;

    protected String context;

    protected AudioDataCallback audioDataCallback;

    protected AudioStatusCallback audioStatusCallback;

    protected AudioErrorCallback audioErrorCallback;

    public void setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
        this.audioDataCallback = audioDataCallback;
    }

    public void setAudioStatusCallback(AudioStatusCallback audioStatusCallback) {
        this.audioStatusCallback = audioStatusCallback;
    }

    public void setAudioErrorCallback(AudioErrorCallback audioErrorCallback) {
        this.audioErrorCallback = audioErrorCallback;
    }

    public void start() {
        MLog.i(getClass().getSimpleName() + " start");
    }

    public void stop() {
        MLog.i(getClass().getSimpleName() + " stop");
    }

    public void resume() {
        MLog.i(getClass().getSimpleName() + " resume");
    }

    /**
     * Hands the recorder a frame from outside the microphone.
     */
    public abstract void addData(T data);
}
