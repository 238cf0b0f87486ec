package com.norletix.audio.interfaces;

/**
 * A queue of audio frames for one context: A is what goes in, G is what comes out.
 */
public interface AudioCache<A, G> {

    void add(A data);

    /**
     * @return the next frame, or null when none is ready
     */
    G get();
}
