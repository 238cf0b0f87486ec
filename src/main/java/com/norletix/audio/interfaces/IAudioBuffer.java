package com.norletix.audio.interfaces;

/**
 * Per-context buffers of received audio. T is what addData takes, L what getData returns, and C
 * the pooled object that obtain hands out and cache takes back.
 */
public interface IAudioBuffer<T, L, C> {

    void init();

    void release();

    /**
     * @return a pooled object, or a new one when the pool is empty
     */
    C obtain();

    /**
     * Returns an object to the pool that obtain draws from.
     */
    void cache(C data);

    void addData(T data);

    /**
     * @return at most one frame from each context
     */
    L getData();

    void addBuffer(String context);

    void removeBuffer(String context);

    void setAudioDataTransform(AudioDataTransform audioDataTransform);
}
