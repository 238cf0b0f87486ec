/*
 * Holds a per-context queue of encoded frames and releases them oldest first, but only once enough
 * have gathered. When the queue grows past its maximum, every frame is discarded. add and get lock
 * the instance, so one thread can add while another reads. The minimum and maximum sizes follow
 * the sample rate of the most recent frame.
 */
package com.norletix.audio.buffer;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;

import java.util.ArrayList;
import java.util.List;

public class AudioCacheImpl implements AudioCache<ByteAudioData, ByteAudioData> {

	private List<ByteAudioData> cacheList;

	private String contextName;

	private int cacheWindowMs = 300;

	private volatile long holdUntil = 0L;
	
	private volatile int minCacheSize;
	
	private volatile int maxCacheSize;
	
	private static int defaultCacheSize = 3;
	
	public AudioCacheImpl(){
		minCacheSize = defaultCacheSize;
		maxCacheSize = 15;
	}

	@Override
	public void add(ByteAudioData data) {
		synchronized (this) {
			if(cacheList == null){
				cacheList = new ArrayList<>();
			}
			contextName = data.getContext();
			configureForSampleRate(data);
			cacheList.add(data);
		}
	}

	@Override
	public ByteAudioData get() {
		synchronized (this) {
			// Releases a frame only when at least minCacheSize are queued.
			if(cacheList != null && (cacheList.size() >= minCacheSize || System.currentTimeMillis() <= holdUntil)){
				// Past the maximum, the whole queue is cleared and null is returned. Example: at
				// 16000 Hz, 21 frames exceed 20.
				if(cacheList.size() > maxCacheSize){
					MLog.d("clear  user :" + contextName +", cache size：" + cacheList.size());
					cacheList.clear();
				} else if(cacheList.size() > 0){
					return cacheList.remove(0);
				}
			}
		}
		return null;
	}
	
	private void configureForSampleRate(ByteAudioData data) {
		switch (data.getSampleRate()) {
		case AudioParam.SAMPLE_SIZE_IN_HZ_8000:
			cacheWindowMs = 500;
			// 8000 Hz: 500/5/20 gives a minimum of 5 and a maximum of 10; at 16000 Hz, 500/5/10
			// gives 10 and 20.
			minCacheSize = cacheWindowMs / 5 / 20;
			maxCacheSize = minCacheSize * 2;
			break;
		case AudioParam.SAMPLE_SIZE_IN_HZ_16000:
			cacheWindowMs = 500;
			minCacheSize = cacheWindowMs / 5 / 10;
			maxCacheSize = minCacheSize * 2;
			break;
		// Other rates keep the previous sizes, initially 3 and 15.
		default:
			break;
		}
	}

}
