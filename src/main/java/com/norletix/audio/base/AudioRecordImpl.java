/*
 * Captures microphone PCM as short frames on its own thread and hands each full frame to the data
 * callback together with its computed level. start uses isRecording to ignore a second call. It
 * then creates a thread that sets up the recorder, reports start and reads until isRecording is
 * cleared. After the loop ends, the thread releases the recorder and reports finish. stop clears
 * the flag and joins the thread, so it returns only after finish has been reported. If setup
 * throws, the flag is cleared, the recorder is released and error code 2 is reported, with no
 * start or finish status.
 */
package com.norletix.audio.base;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.utils.AudioDataUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioRecordImpl extends BaseAudioRecord<short[]> {
	int callbackRate;
	int bytesPerFrame;
	int framesPerBuffer;

	private AudioRecord audioRecord = null;

	private Thread recordThread;

	private List<byte[]> pendingData;

	/**
	 * One frame of framesPerBuffer samples, reused for every read, so each callback receives the
	 * same array.
	 */
	private short[] readBuffer;

	private long runCounter;

	public AudioRecordImpl() {
		super();
		this.pendingData = new ArrayList<>();
	}

	@Override
	public void start() {
		if (isRecording) {
			MLog.i(getClass().getCanonicalName() + " had start");
			return;
		}

		// Set before the thread exists so a repeated start returns early.
		isRecording = true;

		super.start();

		recordThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Applies to the recording thread only, since this runs inside it.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				MLog.d("AudioRecorderHandler start run() tid=" + Thread.currentThread().getId());

				try {
					initAudioRecord();
				} catch (Exception e) {
					MLog.e("initRecord error ", e);
					isRecording = false;
					e.printStackTrace();
					if (audioRecord != null) {
						audioRecord.release();
						audioRecord = null;
					}
					if (audioErrorCallback != null) {
						audioErrorCallback.onError(2, "init audio record error, please check audioRecord permmission");
					}
					return;
				}

				if (audioStatusCallback != null) {
					audioStatusCallback.onStatus(AudioConstants.STATUS_START, "录音开始", context);
				}
				runCounter = 1;
				while (isRecording) {
					// Short reads and negative error codes are dropped; only completely filled
					// frames reach the callback.
					int readSamples = audioRecord.read(readBuffer, 0, readBuffer.length);
					if (readSamples == readBuffer.length) {
						if (audioDataCallback != null) {
							audioDataCallback.onData(AudioConstants.TYPE_SHORT_ARRAY, readBuffer, AudioDataUtils.computeLevel(readBuffer));
						}
					}
				}
				// Releases on the recording thread after the loop ends, before finish is reported.
				releaseAudioRecord();
				if (audioStatusCallback != null) {
					audioStatusCallback.onStatus(AudioConstants.STATUS_FINISH, "录音结束", context);
				}
				MLog.d("录音器释放");
			}
		});

		recordThread.start();
	}

	private void initAudioRecord() {
		// Example: 20 ms callbacks give 50; a value of 0 throws ArithmeticException and takes the
		// error path.
		callbackRate = 1000 / audioParam.callbackBufferSizeMs;
		bytesPerFrame = audioParam.channels * (audioParam.bitsPerSample / 8);
		framesPerBuffer = audioParam.framesPerBuffer;

		int minIn = AudioRecord.getMinBufferSize(audioParam.sampleSizeInHz, audioParam.channelConfigRecord, audioParam.audioFormat);
		int bufferSizeIn = audioParam.bufferSizeFactor * minIn;

		// getMinBufferSize can return a negative error code; the clamp keeps the size at 0 or
		// more. Example: minIn 3840 with factor 2 gives 7680 bytes.
		int byteBufferSize = Math.max(bufferSizeIn, 0);

		readBuffer = new short[audioParam.framesPerBuffer];
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, audioParam.sampleSizeInHz, audioParam.channelConfigRecord, audioParam.audioFormat, byteBufferSize);

		audioRecord.startRecording();
	}

	private void releaseAudioRecord() {
		if (audioRecord != null) {
			try {
				// stop can throw IllegalStateException when the recorder is not recording; release
				// still runs afterwards.
				audioRecord.stop();
			} catch (IllegalStateException e) {
				MLog.e("releaseRecord error", e);
				e.printStackTrace();
			}
			audioRecord.release();
			audioRecord = null;
		}
	}

	@Override
	public void stop() {
		isRecording = false;
		super.stop();
		this.resume();
		if (recordThread != null) {
			try {
				// Blocks until the loop has exited and the finish status has been sent.
				recordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void addData(short[] data) {
		
	}

}
