/*
 * Keeps one cache of encoded ByteAudioData per context and, on each getData call, collects at most
 * one frame from each cache into a shared list for mixing. Caches exist only for contexts
 * registered with addBuffer. addData for an unregistered context only records its encode type.
 * obtain and cache form a pool of reusable ByteAudioData objects. addData does nothing until init
 * has run, and release closes storage and drops the caches only in that state.
 */
package com.norletix.audio.buffer;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioStrorageImpl;
import com.norletix.audio.interfaces.AudioCache;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.model.ByteAudioData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioBufferJavaImpl implements IAudioBuffer<ByteAudioData, List<ByteAudioData>, ByteAudioData> {

	/**
	 * Latest encode type per context, recorded even when a frame has no bytes or its context has
	 * no cache.
	 */
	private Map<String, Byte> voiceEncodeTypes;

	private boolean initialized;

	private Map<String, AudioCache<ByteAudioData, ByteAudioData>> cacheMap;

	private AudioStrorageImpl audioStorage;

	/**
	 * Pool of spent frames; obtain takes from it or allocates a new one.
	 */
	private BlockingQueue<ByteAudioData> obtainQueue;
	
	/**
	 * Cleared and refilled by every getData call, so a returned list is overwritten by the next
	 * call.
	 */
	private ArrayList<ByteAudioData> mixBuffer;
	

	public AudioBufferJavaImpl() {
		initialized = false;
		voiceEncodeTypes = new ConcurrentHashMap<>();
		cacheMap = new ConcurrentHashMap<>();
		audioStorage = new AudioStrorageImpl();
		obtainQueue = new LinkedBlockingQueue<ByteAudioData>();
		mixBuffer = new ArrayList<>();
	}

	@Override
	public void init() {
		try {
			initialized = true;
		} catch (Exception e) {
			e.printStackTrace();
			initialized = false;
		}
	}

	@Override
	public void release() {
		MLog.d("jitter buffer release");
		if (initialized) {
			audioStorage.close();
			cacheMap.clear();
		}
	}

	@Override
	public ByteAudioData obtain() {
		ByteAudioData poll = obtainQueue.poll();
		return poll == null ? new ByteAudioData() : poll;
	}

	@Override
	public void cache(ByteAudioData data) {
		obtainQueue.offer(data);
	}

	@Override
	public void addData(ByteAudioData data) {
		if (initialized) {
			byte[] bytes = data.getData();
			// Recorded before the null-bytes check, so even empty frames update the encode type.
			voiceEncodeTypes.put(data.getContext(), data.getVoiceEncodeType());
			if (bytes != null) {
				AudioCache<ByteAudioData, ByteAudioData> cache = cacheMap.get(data.getContext());
				if (cache != null) {
					// Frames for contexts without a registered cache are dropped.
					cache.add(data);
				}
			}
		}
	}

	@Override
	public List<ByteAudioData> getData() {
		mixBuffer.clear();
		try {
			// The key iterator of ConcurrentHashMap does not throw ConcurrentModificationException
			// if addBuffer or removeBuffer run at the same time.
			Iterator<String> iterator = cacheMap.keySet().iterator();
			while(iterator.hasNext()){
				String id = iterator.next();
				AudioCache<ByteAudioData, ByteAudioData> cache = cacheMap.get(id);
				if(cache != null){
					ByteAudioData audioData = cache.get();
					if(audioData != null){
						mixBuffer.add(audioData);
					}
				}
			}
			String users = "";
			Iterator<ByteAudioData> iterator2 = mixBuffer.iterator();
			while(iterator2.hasNext()){
				users += (": " + iterator2.next().getContext());
			}
			if(!TextUtils.isEmpty(users)){
			}
			return mixBuffer;
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("mix data error " + e.getMessage());
		}
		// Reached only when an exception interrupts collection.
		return null;
	}

	@Override
	public void addBuffer(String context) {
		// A repeated add keeps the existing cache and the frames it holds.
		if (!cacheMap.containsKey(context)) {
			MLog.i("add buffer : " + context);
			cacheMap.put(context, new AudioCacheImpl());
		}
	}

	@Override
	public void removeBuffer(String context) {
		if (cacheMap.containsKey(context)) {
			MLog.i("remove buffer : " + context);
			cacheMap.remove(context);
		}
	}

	@Override
	public void setAudioDataTransform(AudioDataTransform audioDataTransform) {
	}

}
