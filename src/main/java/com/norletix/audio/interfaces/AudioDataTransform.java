package com.norletix.audio.interfaces;

import com.norletix.audio.model.ByteAudioData;

/**
 * Converts between PCM and an encoded format.
 */
public interface AudioDataTransform {

    /**
     * Encodes pcm into out.
     *
     * @return the number of bytes written to out
     */
    int transform(short[] pcm, byte[] out);

    /**
     * Decodes the encoded data of in into out.
     *
     * @return the number of samples written to out
     */
    int transform(ByteAudioData in, short[] out);
}
