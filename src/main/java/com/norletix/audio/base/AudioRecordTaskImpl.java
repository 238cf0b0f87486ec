/*
 * Captures microphone PCM as a task in three steps. onStart creates and starts the recorder and
 * sets runFlag. execute reads full frames to the data callback until the thread is interrupted or
 * runFlag is false. onStop releases the recorder and reports finish. execute depends on a
 * successful onStart, because it reads through audioRecord and readBuffer, which only onStart
 * creates and onStop clears. If setup fails, recordErrorFlag is set, runFlag stays false and error
 * code 2 is reported.
 */
package com.norletix.audio.base;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioRecordTask;
import com.norletix.audio.utils.AudioDataUtils;

public class AudioRecordTaskImpl extends AudioRecordTask<short[]> {
	
	int callbackRate;
	int bytesPerFrame;
	int framesPerBuffer;

	private AudioRecord audioRecord = null;

	/**
	 * Reused for every read and set to null on release.
	 */
	private short[] readBuffer;
	
	private void initAudioRecord() {
		callbackRate = 1000 / audioParam.callbackBufferSizeMs;
		bytesPerFrame = audioParam.channels * (audioParam.bitsPerSample / 8);
		framesPerBuffer = audioParam.framesPerBuffer;

		int	minIn = AudioRecord.getMinBufferSize(audioParam.sampleSizeInHz, audioParam.channelConfigRecord, audioParam.audioFormat);
		int bufferSizeIn = audioParam.bufferSizeFactor * minIn;

		// Clamps a negative error code from getMinBufferSize to 0.
		int byteBufferSize = Math.max(bufferSizeIn, 0);
		
		readBuffer = new short[audioParam.framesPerBuffer];
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, audioParam.sampleSizeInHz, audioParam.channelConfigRecord, audioParam.audioFormat, byteBufferSize);

		audioRecord.startRecording();
	}

	private void releaseAudioRecord() {
		if (audioRecord != null) {
			try {
				audioRecord.stop();
			} catch (IllegalStateException e) {
				MLog.e("releaseRecord error", e);
				e.printStackTrace();
			}
			audioRecord.release();
			audioRecord = null;
		}
		readBuffer = null;
	}

	@Override
	protected void onStart() {
		// Raises the priority of whichever thread calls onStart.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		try {
			initAudioRecord();
			// Set only after setup succeeds, so the read loop in execute runs only with a live
			// recorder.
			runFlag = true;
			if(audioStatusCallback != null){
				audioStatusCallback.onStatus(AudioConstants.STATUS_START, "录音开始", "");
			}
		} catch (Exception e) {
			// Marks the failed start; runFlag false keeps execute from reading.
			recordErrorFlag = true;
			MLog.e("initRecord error ", e);
			runFlag = false;
			e.printStackTrace();
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
			if (audioErrorCallback != null) {
				audioErrorCallback.onError(2, "init audio record error, please check audioRecord permmission");
			}
		}
	}
	
	@Override
	protected void onStop(){
		releaseAudioRecord();
		MLog.d("录音器释放");
		if(audioStatusCallback != null){
			audioStatusCallback.onStatus(AudioConstants.STATUS_FINISH, "录音结束", "");
		}
	}

	@Override
	protected void execute() {
		// Either an interrupt or a cleared runFlag ends the loop.
		while (!Thread.currentThread().isInterrupted() && runFlag) {
			int readSamples = audioRecord.read(readBuffer, 0, readBuffer.length);
			// Short reads and error codes are skipped; only full frames are delivered.
			if (readSamples == readBuffer.length) {
				if (audioDataCallback != null) {
					audioDataCallback.onData(AudioConstants.TYPE_SHORT_ARRAY, readBuffer, AudioDataUtils.computeLevel(readBuffer));
				}
			}
		}
	}
}
