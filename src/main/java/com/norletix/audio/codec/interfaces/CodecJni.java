package com.norletix.audio.codec.interfaces;

/**
 * Native audio processing (echo cancellation, VAD, AGC, resampling) and the Opus, AMR-NB and
 * AMR-WB codecs. Handles returned by a create or open call go back to the run and close calls of
 * the same codec.
 */
public interface CodecJni {

    void init(int sampleRateHz, int enable_aec, int enable_aecm, int enable_vad, int enable_agc,
            int agc_mode, int agc_volume, int agc_target_level_dbfs);

    void close();

    int AGCSetAnalogLevel(int volume);

    int AGCAnalogLevel();

    int VADActiveVoice();

    int VADActiveVoiceRun(short[] audio_data, int audio_length);

    /**
     * Cancels the echo of the rendered audio in captured audio, then applies AGC and VAD, in place.
     */
    int ProcessCaptureData(short[] audio_data, int stream_delay_ms, int rev_stream_delay_ms, int keyDown);

    /**
     * Feeds one played frame to the echo canceller as its reference.
     */
    int ProcessRenderData(short[] audio_data, int data_length);

    int ProcessRenderData(short[] audio_data);

    long OpusEncodeCreat(int sampleRate, int channels);

    /**
     * Sets the voice defaults; overhead is the expected packet loss in percent.
     */
    void OpusEncodeInit(long opusEncoder, int overhead);

    /**
     * Encodes all of pcm as one Opus frame into data.
     *
     * @return the number of bytes written, negative on error
     */
    int OpusEncodeRun(long opusEncoder, short[] pcm, byte[] data);

    void OpusEncodeClose(long opusEncoder);

    long OpusDecodeCreat(int sampleRate);

    /**
     * Decodes all of opusData as one Opus packet into pcmData.
     *
     * @return the number of samples written, negative on error
     */
    int OpusDecodeRun(long opusDecoder, byte[] opusData, short[] pcmData);

    void OpusDecodeClose(long opusDecoder);

    long AMREncodeCreate(int dtx);

    /**
     * Encodes every whole 160-sample frame of inbuf (8000 Hz) in mode 0..7.
     *
     * @return the number of bytes written (table-of-contents byte included)
     */
    int AMREncodeRun(long AMR_NB_Coder_Handle, short[] inbuf, byte[] outbuf, int mode, int dtx);

    void AMREncodeClose(long AMR_NB_Coder_Handle);

    long AMRDecodeCreate();

    /**
     * Decodes the AMR-NB frames in the first inLenOutLen[0] bytes of inbuf; inLenOutLen comes back
     * as the bytes used and the samples written.
     */
    void AMRDecodeRun(long AMR_NB_Decoder_Handl, byte[] inbuf, short[] outbuf, int[] inLenOutLen);

    void AMRDecodeClose(long AMR_NB_Decoder_Handle);

    long ResampleCreate(int powerLevel, int srcSampleRate);

    void ResampleClose(long speexResample);

    int ResampleRun(long speexResample, short[] srcData, int srcDataSize, short[] dstData);

    void bw_run(short[] samples, short[] out, int samples_no);

    long AmrwbEncoder_open();

    /**
     * Encodes every whole 320-sample frame of s8InBuf (16000 Hz) in mode 0..8.
     *
     * @return the number of bytes written (table-of-contents byte included)
     */
    int AmrwbEncoder_pcm2amr(long AMR_WB_Coder_Handle, short s8InBuf[], byte s8OutBuf[], int modeidx,
            int imSelect);

    void AmrwbEncoder_close(long AMR_WB_Coder_Handle);

    long AmrwbDecoder_open();

    /**
     * Decodes the AMR-WB frames of s8InAmrBuf; consumeAndOutBuf comes back as the bytes used and
     * the samples written.
     *
     * @return the number of samples written
     */
    int AmrwbDecoder_amr2pcm(long AMR_WB_Decoder_Handle, byte[] s8InAmrBuf, short[] s16OutPcmBuf,
            int[] consumeAndOutBuf);

    void AmrwbDecoder_close(long AMR_WB_Decoder_Handle);
}
