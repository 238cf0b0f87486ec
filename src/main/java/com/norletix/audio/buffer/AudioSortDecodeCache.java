/*
 * Holds a per-context cache that sorts encoded frames by timestamp, decodes them through a
 * transform and hands out fixed-size PCM frames. add keeps ByteAudioData sorted and drops the
 * whole cache when a frame is not newer than the last one taken. ShortAudioData passed to add goes
 * into a pool that obtain reuses. get removes the oldest encoded frame once enough are buffered or
 * the hold window is open. It decodes that frame into FRAMES_PER_BUFFER-sample pieces, returns the
 * encoded object to audioBuffer's pool and hands out one decoded frame. Without a transform, get
 * returns the encoded frame itself.
 */
package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.model.ShortAudioData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioSortDecodeCache implements AudioCache<AudioData, AudioData> {

	private List<AudioData> byteCache;
	
	private List<AudioData> shortCache;

	private String contextName;

	private int cacheWindowMs = 300;

	private volatile long holdUntil = 0L;
	
	private volatile int minCacheSize;
	
	private volatile int maxCacheSize;
	
	private static int defaultCacheSize = 3;
	
	private int shortHoldMs = 200;
	
	private volatile long shortHoldUntil = 0L;
	
	private volatile int shortMinSize;
	
	private volatile int shortMaxSize;

	private AudioDataTransform transform;
	
	private IAudioBuffer audioBuffer;
	
	/**
	 * Pool of spent ShortAudioData; transformAndSplit fills objects taken from it.
	 */
	private BlockingQueue<AudioData> shortQueue;
	
	private short[] transformBuffer;
	
	/**
	 * Timestamp of the last frame removed by get; add compares incoming frames against it.
	 */
	private long lastTimeStamp;
	
	public AudioSortDecodeCache(AudioDataTransform audioDataTransform, IAudioBuffer audioBuffer){
		minCacheSize = defaultCacheSize;
		maxCacheSize = 15;
		shortCache = null;
		
		shortMinSize = defaultCacheSize;
		shortMaxSize = 15;
		shortQueue = new LinkedBlockingQueue<>();
		
		this.transform = audioDataTransform;
		this.audioBuffer = audioBuffer;
	}

	@Override
	public void add(AudioData data) {
		if (byteCache == null) {
			byteCache = new ArrayList<>();
		}
		if (shortCache == null) {
			shortCache = new ArrayList<>();
		}
		
		if(data instanceof ByteAudioData){
			synchronized (this) {
				contextName = data.getContext();
				configureForSampleRate(data);
				// Example: with 1000 taken last, 1040 is accepted, while 990 or 1000 is discarded,
				// the cache is cleared and lastTimeStamp is reset to 0 so the next frame is
				// accepted.
				if(data.getTimeStamp() > lastTimeStamp){
					// Each accepted frame opens a window of cacheWindowMs during which get
					// releases frames even below minCacheSize.
					holdUntil = System.currentTimeMillis() + cacheWindowMs;
					byteCache.add(data);
					// Keeps the oldest frame at index 0, which is where get removes from.
					Collections.sort(byteCache, timestampComparator);
				} else {
					MLog.d("context :"+data.getContext()  + ",lastGotTimeStamp = " + lastTimeStamp  + ", curTimeStamp : " + data.getTimeStamp());
					lastTimeStamp = 0;
					byteCache.clear();
				}
			}
		} else if(data instanceof ShortAudioData){
			shortQueue.offer(data);
		}
	}
	
	/**
	 * Raw type; byteCache only ever receives ByteAudioData, so the casts hold.
	 */
	private Comparator timestampComparator = new Comparator<ByteAudioData>() {
		@Override
		public int compare(ByteAudioData o1, ByteAudioData o2) {
			return Long.valueOf(o1.getTimeStamp()).compareTo(o2.getTimeStamp());
		}
	};
	
	
	private void transformAndSplit(ByteAudioData byteAudioData){
		if(transformBuffer == null){
			// Room for CODE_NUM frames of FRAMES_PER_BUFFER samples.
			transformBuffer = new short[AudioParam.FRAMES_PER_BUFFER * AudioParam.CODE_NUM];
		}
		int len = transform.transform(byteAudioData, transformBuffer);
		// Integer division drops a trailing partial frame; a decoded length of 2.5 frames yields
		// 2.
		for(int i = 0; i < len/AudioParam.FRAMES_PER_BUFFER; i++){
			ShortAudioData shortData = (ShortAudioData) obtain();
			short[] data = shortData.getData();
			// A reused array must be exactly FRAMES_PER_BUFFER long, since its length sets the
			// copy offset.
			if(data == null){
				data = new short[AudioParam.FRAMES_PER_BUFFER];
			}
			System.arraycopy(transformBuffer, data.length * i, data, 0, data.length);
			shortData.setData(data);
			shortData.setContext(byteAudioData.getContext());
			shortData.setLevel(byteAudioData.getLevel());
			shortData.setAgvPower(byteAudioData.getAgvPower());
			shortData.setNum(byteAudioData.getNum());
			shortData.setSampleRate(byteAudioData.getSampleRate());
			shortData.setVoiceEncodeType(byteAudioData.getVoiceEncodeType());
			shortData.setTimeStamp(byteAudioData.getTimeStamp());
			shortCache.add(shortData);
			// Each piece opens the decoded hold window for another shortHoldMs.
			shortHoldUntil = System.currentTimeMillis() + shortHoldMs;
		}
	}

	public AudioData obtain() {
		AudioData poll = shortQueue.poll();
		return poll == null ? new ShortAudioData() : poll;
	}
	
	@Override
	public AudioData get() {
		synchronized (this) {
			AudioData data = null;
			// Decoded frames are also released only while this encoded-side gate is open.
			if (byteCache != null && (byteCache.size() >= minCacheSize || System.currentTimeMillis() <= holdUntil)) {
				if (byteCache.size() > maxCacheSize) {
					MLog.i("context :" + contextName + ", encodeCache size：" + byteCache.size());
					byteCache.clear();
				} else if (byteCache.size() > 0) {
					data = byteCache.remove(0);
					
					// Recorded before decoding so that later adds are compared against this frame.
					lastTimeStamp = data.getTimeStamp();
					
					// convert data
					if (transform != null) {
						transformAndSplit((ByteAudioData) data);
						// The encoded object goes back to audioBuffer's pool and is not returned
						// to the caller.
						audioBuffer.cache(data);
						data = null;
					}
				}
				
				if (transform != null) {
					MLog.d("decodeCache size : " + shortCache.size());
					// Releases a decoded frame when at least shortMinSize are waiting or the hold
					// window is still open.
					if ((shortCache.size() >= shortMinSize || System.currentTimeMillis() <= shortHoldUntil) && shortCache.size() > 0) {
						data = shortCache.remove(0);
						MLog.d("audioData : " + data);
					}
				}
			}
			
			return data;
		}
	}
	
	private void configureForSampleRate(AudioData data) {
		switch (data.getSampleRate()) {
		case AudioParam.SAMPLE_SIZE_IN_HZ_8000:
			// 8000 Hz: 500 ms window, 5 to 10 encoded frames, 400 ms decoded hold, 20 decoded
			// minimum; 16000 Hz: 400 ms, 8 to 20, 200 ms, 20.
			cacheWindowMs = 500;
			minCacheSize = 5;
			maxCacheSize = minCacheSize * 2;
			
			shortHoldMs = 400;
			shortMinSize = 20;
			shortMaxSize = 50;
			break;
		case AudioParam.SAMPLE_SIZE_IN_HZ_16000:
			cacheWindowMs = 400;
			minCacheSize = 8;
			maxCacheSize = 20;
			
			shortHoldMs = 200;
			shortMinSize = 20;
			shortMaxSize = shortMinSize * 5;
			break;
		// Other rates keep the current settings, initially 300 ms with a minimum of 3 and a
		// maximum of 15.
		default:
			break;
		}
	}

}
