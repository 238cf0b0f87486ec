/*
 * Mutable parameter set for recording and playback. By default it describes 8000 Hz mono 16-bit
 * PCM, playback on the music stream through a streaming AudioTrack, and AMR encoding. Fields are
 * public and also have getters and setters. Sample rate, callback interval, buffer frame counts
 * and the AEC loop count are volatile, so a change made on one thread is seen by others. The
 * static format codes are what CodecManager switches on to choose an encoder or decoder.
 */
package com.norletix.audio.model;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 音频录制参数
 */
public class AudioParam {

	public static final int SAMPLE_SIZE_IN_HZ_8000 = 8000;
	public static final int SAMPLE_SIZE_IN_HZ_16000 = 16000;
	/**
	 * Static and not final; framesPerBuffer copies it only when an AudioParam is constructed, so
	 * changing it affects only objects created afterwards.
	 */
	public static int FRAMES_PER_BUFFER = 160;
	/**
	 * 160 samples at 8000 Hz span 20 ms, as do 320 samples at 16000 Hz.
	 */
	public static final int FRAMES_PER_BUFFER_160 = 160;
	public static final int FRAMES_PER_BUFFER_320 = 320;
	/**
	 * 音频缓存时长
	 */
	public static final int CACHE_AUDIO_DATA_TIME = 500;
	/**
	 * 音频编码的音频帧的个数
	 */
	public static final int CODE_NUM = 5;

	/**
	 * 编码类型（OPUS）
	 */
	public static final byte AUDIO_FORMAT_OPUS = 0;
	/**
	 * 编码类型（AMR）
	 */
	public static final byte AUDIO_FORMAT_AMR = 1;

	public static int C_TRUE = 1;
	public static int C_FALSE = 0;
	/**
	 * 音频采样 - 采样率 8000 /16000
	 */
	public volatile int sampleSizeInHz = SAMPLE_SIZE_IN_HZ_8000;
	/**
	 * 播放通道配置
	 */
	public int channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
	/**
	 * 录音设备采样 - 通道数（先单通道）
	 */
	public int channelConfigRecord = AudioFormat.CHANNEL_IN_MONO;

	/**
	 * 采样编码格式
	 */
	public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * 播放流类型
	 */
	public int streamType = AudioManager.STREAM_MUSIC;

	public int mode = AudioTrack.MODE_STREAM;

	/**
	 * 录音设备采样
	 */
	public int channels = 1;
	/**
	 * 回调音频数据时间间隔（毫秒）
	 */
	public volatile int callbackBufferSizeMs = 10;
	/**
	 * Multiplier kept alongside the buffer settings; nothing in this class applies it.
	 */
	public int bufferSizeFactor = 2;
	/**
	 * Matches ENCODING_PCM_16BIT: each mono sample takes 2 bytes, so a 160-frame buffer is 320
	 * bytes.
	 */
	public int bitsPerSample = 16;
	/**
	 * 每次处理的采样帧数
	 */
	public volatile int framesPerBuffer = FRAMES_PER_BUFFER;

	/**
	 * 小音频数据缓存长度
	 */
	public volatile int framesPerLittleBuffer = FRAMES_PER_BUFFER_160;

	/**
	 * 音频编码的音频帧的个数
	 */
	public int codeNum = CODE_NUM;

	/**
	 * 默认使用AMR编码音频数据
	 */
	public byte audioCodeFormat = AUDIO_FORMAT_AMR;

	/**
	 * AEC循环次数
	 */
	public volatile int aecLoopCount = 1;

	public int getSampleSizeInHz() {
		return sampleSizeInHz;
	}

	public void setSampleSizeInHz(int sampleSizeInHz) {
		this.sampleSizeInHz = sampleSizeInHz;
	}

	public int getChannelConfigPlay() {
		return channelConfigPlay;
	}

	public void setChannelConfigPlay(int channelConfigPlay) {
		this.channelConfigPlay = channelConfigPlay;
	}

	public int getChannelConfigRecord() {
		return channelConfigRecord;
	}

	public void setChannelConfigRecord(int channelConfigRecord) {
		this.channelConfigRecord = channelConfigRecord;
	}

	public int getAudioFormat() {
		return audioFormat;
	}

	public void setAudioFormat(int audioFormat) {
		this.audioFormat = audioFormat;
	}

	public int getStreamType() {
		return streamType;
	}

	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getChannels() {
		return channels;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public int getCallbackBufferSizeMs() {
		return callbackBufferSizeMs;
	}

	public void setCallbackBufferSizeMs(int callbackBufferSizeMs) {
		this.callbackBufferSizeMs = callbackBufferSizeMs;
	}

	public int getBufferSizeFactor() {
		return bufferSizeFactor;
	}

	public void setBufferSizeFactor(int bufferSizeFactor) {
		this.bufferSizeFactor = bufferSizeFactor;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	public int getFramesPerBuffer() {
		return framesPerBuffer;
	}

	/**
	 * With the default 160 and sampleSizeInHz 8000, one buffer is 20 ms; at 16000 Hz the same
	 * count is only 10 ms.
	 */
	public void setFramesPerBuffer(int framesPerBuffer) {
		this.framesPerBuffer = framesPerBuffer;
	}

	public int getFramesPerLittleBuffer() {
		return framesPerLittleBuffer;
	}

	public void setFramesPerLittleBuffer(int framesPerLittleBuffer) {
		this.framesPerLittleBuffer = framesPerLittleBuffer;
	}

	/**
	 * Default 5 buffers of 160 samples is 800 samples, 100 ms at 8000 Hz.
	 */
	public int getCodeNum() {
		return codeNum;
	}

	public void setCodeNum(int codeNum) {
		this.codeNum = codeNum;
	}


}
