/*
 * Abstract base for recording tasks run as a BaseTask. It holds the parameters and the pluggable
 * collaborators that subclasses use while recording: storage, format transform, data, error and
 * status callbacks, and a data source typed by T. Each collaborator is set through a plain setter.
 * runFlag is the shared switch a subclass loop can poll. A Handler on the main looper lets
 * callbacks be posted to the main thread.
 */
package com.norletix.audio.interfaces;

import android.os.Handler;
import android.os.Looper;

import com.lib.commonlib.task.BaseTask;
import com.norletix.audio.model.AudioParam;

public abstract class AudioRecordTask<T> extends BaseTask {

	protected IAudioStrorage audioStrorage;
	protected AudioDataTransform audioDataTransform;
	protected AudioDataCallback audioDataCallback;
	protected AudioErrorCallback audioErrorCallback;

	protected Handler mainHandler;

	protected AudioStatusCallback audioStatusCallback;

	protected AudioParam audioParam;

	/**
	 * T ties the data source to the sample type the concrete subclass records.
	 */
	protected AudioDataObtain<T> audioDataObtain;

	/**
	 * volatile so that setRunFlag(false) from another thread is seen by the thread running the
	 * task.
	 */
	protected volatile boolean runFlag = false;

	protected boolean recordErrorFlag = false;

	public AudioRecordTask() {
		// Bound to the main looper, not the caller's thread, so it works even when the task is
		// created off the main thread.
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * 音频录制参数
	 * 
	 * @param audioParam
	 */
	public void setAudioParam(AudioParam audioParam) {
		this.audioParam = audioParam;
	}
	
	/**
	 * 音频录制参数
	 * 
	 * @return
	 */
	public AudioParam getAudioParam() {
		return audioParam;
	}

	/**
	 * 音频录制状态回调
	 * 
	 * @param audioStatusCallback
	 */
	public void setAudioStatusCallback(AudioStatusCallback audioStatusCallback) {
		this.audioStatusCallback = audioStatusCallback;
	}

	/**
	 * 录制错误回调
	 * 
	 * @param audioErrorCallback
	 */
	public void setAudioErrorCallback(AudioErrorCallback audioErrorCallback) {
		this.audioErrorCallback = audioErrorCallback;
	}

	/**
	 * 音频录制中数据接口
	 * 
	 * @param audioDataCallback
	 */
	public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
		this.audioDataCallback = audioDataCallback;
	}

	/**
	 * 音频录制数据获取
	 * 
	 * @param audioDataObtain
	 */
	public void setAudioDataObtain(AudioDataObtain<T> audioDataObtain) {
		this.audioDataObtain = audioDataObtain;
	}

	/**
	 * 音频数据转格式接口
	 * 
	 * @param audioDataTransform
	 */
	public void setAudioDataTransform(AudioDataTransform audioDataTransform) {
		this.audioDataTransform = audioDataTransform;
	}

	/**
	 * 音频数据存储接口
	 * 
	 * @param audioStrorage
	 */
	public void setAudioStrorage(IAudioStrorage audioStrorage) {
		this.audioStrorage = audioStrorage;
	}

	/**
	 * 音频数据运行中标识
	 * 
	 * @param runFlag
	 */
	public void setRunFlag(boolean runFlag) {
		this.runFlag = runFlag;
	}

}
