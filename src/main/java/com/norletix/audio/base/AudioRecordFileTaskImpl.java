/*
 * Records microphone audio through the parent task and routes it both to a file and to a
 * caller-supplied data callback. onStart installs internal callbacks on the parent, so every frame
 * and status passes through internalDataCallback and internalStatusCallback first. These then
 * forward to the callbacks stored by this class's overridden setters. When the start status
 * arrives, storage is opened at the current file path, and for ".amr" paths a header chosen by
 * sample rate is written. Gathered 320-sample blocks are transformed, written to storage and sent
 * as byte data, and the finish status closes storage.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioRecordFileTaskImpl extends AudioRecordTaskImpl {

	/**
	 * Read when the start status arrives, both to open storage and to decide whether an AMR header
	 * is written.
	 */
	protected volatile String filePath;

	private AudioStatusCallback statusCallback;

	private AudioDataCallback dataCallback;

	public AudioRecordFileTaskImpl() {
		super();
		// Each instance owns its own storage; onStart passes it the error callback before
		// recording begins.
		this.audioStrorage = new AudioStrorageImpl();
	}

	/**
	 * Created on the first frame with the same 1024-byte capacity as transformBuffer, then cleared
	 * and reused for every frame.
	 */
	private ByteBuffer recordBuffer;

	/**
	 * Receives the transform output for one 320-sample block; any length up to 1024 fits
	 * recordBuffer.
	 */
	private byte[] transformBuffer = new byte[1024];

	@Override
	protected void onStart() {
		// Uses the parent setters through super, because this class's overrides only store the
		// caller's callbacks.
		super.setAudioDataCallback(internalDataCallback);
		super.setAudioStatusCallback(internalStatusCallback);
		if (this.audioStrorage != null) {
			audioStrorage.setAudioErrorCallback(this.audioErrorCallback);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Samples gathered since the last transform; it returns to 0 each time it reaches 320.
	 */
	private int sampleCount = 0;

	/**
	 * Holds two 160-sample frames side by side as one transform input.
	 */
	private short[] pcmBuffer = new short[AudioParam.FRAMES_PER_BUFFER_320];

	private AudioDataCallback internalDataCallback = new AudioDataCallback() {
		@Override
		public void onData(int format, Object data, int level) {
			if (recordBuffer == null) {
				recordBuffer = ByteBuffer.allocate(transformBuffer.length);
			}
			recordBuffer.clear();
			switch (format) {
			case AudioConstants.TYPE_SHORT_ARRAY:
				short[] dataShort = (short[]) data;
				// only 160-sample frames are collected; two of them make one transform input
				if (dataShort.length == AudioParam.FRAMES_PER_BUFFER_160) {
					// Example: the first frame fills slots 0..159 and the count becomes 160; the
					// second fills 160..319 and the count reaches 320.
					System.arraycopy(dataShort, 0, pcmBuffer, sampleCount, dataShort.length);
					sampleCount += dataShort.length;
				} else {
					sampleCount += dataShort.length;
				}
				if (audioDataTransform != null) {
					if (sampleCount == AudioParam.FRAMES_PER_BUFFER_320) {
						sampleCount = 0;
						int len = audioDataTransform.transform(pcmBuffer, transformBuffer);
						if (len > 0) {
							recordBuffer.put(transformBuffer, 0, len);
							// Flip sets position 0 and limit len so storage writes exactly the
							// encoded bytes.
							recordBuffer.flip();
							if (audioStrorage != null) {
								audioStrorage.write(recordBuffer);
							}
							// A second flip sets the limit to the current position and rewinds to
							// 0, so the copy below takes the bytes that write consumed.
							recordBuffer.flip();
							byte[] dataBytes = new byte[recordBuffer.remaining()];
							recordBuffer.get(dataBytes);
							if (dataCallback != null) {
								// Encoded bytes are delivered before the raw frame that is
								// forwarded below.
								dataCallback.onData(AudioConstants.TYPE_BYTE_AUDIO_DATA, dataBytes, level);
							}
						}
					}
				} else if (sampleCount == AudioParam.FRAMES_PER_BUFFER_320) {
					// With no transform the gathered samples go unused; gathering starts again.
					sampleCount = 0;
				}
				break;
			}
			// Every frame, of any format, is also forwarded unchanged to the caller's callback.
			if (dataCallback != null) {
				dataCallback.onData(format, data, level);
			}
		}

	};

	private AudioStatusCallback internalStatusCallback = new AudioStatusCallback() {
		@Override
		public void onStatus(int status, String statusInfo, String context) {
			MLog.i("AudioRecordFileTaskImpl onStatus :" + status + " statusInfo : " + statusInfo);
			switch (status) {
			case AudioConstants.STATUS_START:
				if (audioStrorage != null) {
					audioStrorage.enable(true);
					// The path must be set before open so storage opens the right file.
					audioStrorage.setFilePath(getFilePath());
					audioStrorage.open();
					String filePath = getFilePath();
					if (filePath != null) {
						if (filePath.endsWith(".amr")) {
							// 8000 Hz writes AMR_HEAD and 16000 Hz writes AMR_HEAD_WB; other rates
							// write no header.
							switch (audioParam.sampleSizeInHz) {
							case AudioParam.SAMPLE_SIZE_IN_HZ_8000:
								audioStrorage.write(AudioConstants.AMR_HEAD);
								break;
							case AudioParam.SAMPLE_SIZE_IN_HZ_16000:
								audioStrorage.write(AudioConstants.AMR_HEAD_WB);
								break;
							}
						}
					}
				}
				break;
			case AudioConstants.STATUS_START_ERROR:
				if (audioErrorCallback != null) {

				}
				break;
			case AudioConstants.STATUS_FINISH:
				if (audioStrorage != null) {
					audioStrorage.close();
				}
				break;
			}

			// The caller sees each status only after the internal handling above has run.
			if (statusCallback != null) {
				statusCallback.onStatus(status, statusInfo, context);
			}
		}
	};

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	public void setAudioStatusCallback(AudioStatusCallback audioStatusCallback) {
		this.statusCallback = audioStatusCallback;
	}

	@Override
	public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
		this.dataCallback = audioDataCallback;
	}
	
}
