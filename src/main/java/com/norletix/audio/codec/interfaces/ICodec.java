package com.norletix.audio.codec.interfaces;

import com.norletix.audio.codec.config.CodecParam;

/**
 * Encodes I (PCM) to O (encoded bytes) and back. format is AudioParam.AUDIO_FORMAT_OPUS or
 * AUDIO_FORMAT_AMR; each handle goes back with the format it was created for.
 */
public interface ICodec<I, O> {

    void setParams(CodecParam codecParam);

    void init();

    void release();

    void setAgc(int level, int gain);

    long createEncodeHandle(int format);

    long createEncodeHandle(int format, int useMode);

    long createDecodeHandle(int format);

    void destroyEncodeHandle(long handle, int format);

    void destroyDecodeHandle(long handle, int format);

    /**
     * Encodes the first numsample samples of input.
     *
     * @return the number of units written to output, negative on error
     */
    int encoder(long handle, int format, I input, O output, int numsample);

    int encoder(long handle, int format, I input, O output);

    /**
     * @return the number of samples written to output, negative on error
     */
    int decode(long handle, int format, O input, I output);

    /**
     * Hands played audio to the echo canceller.
     */
    void setRenderData(I data);

    /**
     * Removes the echo of the played audio from captured audio.
     */
    I echoCancellation(I data);

    int vadActiveVoiceRun(I data, int samplingRate);
}
