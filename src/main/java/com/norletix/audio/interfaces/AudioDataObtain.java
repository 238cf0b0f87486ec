package com.norletix.audio.interfaces;

/**
 * Source of recorded data of type T for a recording task. Declares no methods of its own.
 */
public interface AudioDataObtain<T> {
}
