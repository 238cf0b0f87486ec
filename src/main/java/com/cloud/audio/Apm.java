package com.cloud.audio;

/**
 * Java side of the native library "quadatra" (loaded by CodecManager before init creates an Apm).
 * The constructor opens the capture processing (echo cancellation, AGC, VAD) for one sample rate;
 * it works in 10 ms chunks, so audio arrays should hold whole multiples of sampleRateHz / 100.
 * The codec calls take and return their own handles (0 when a create fails).
 */
public class Apm {

    /**
     * Native state of this instance; 0 after close.
     */
    private long handle;

    public Apm(int sampleRateHz, int enable_aec, int enable_aecm, int enable_vad, int enable_agc,
            int agc_mode, int agc_volume, int agc_target_level_dbfs) {
        handle = create(sampleRateHz, enable_aec, enable_aecm, enable_vad, enable_agc, agc_mode, agc_volume,
                agc_target_level_dbfs);
        if (handle == 0) {
            throw new IllegalArgumentException("unsupported sample rate " + sampleRateHz);
        }
    }

    private native long create(int sampleRateHz, int enable_aec, int enable_aecm, int enable_vad, int enable_agc,
            int agc_mode, int agc_volume, int agc_target_level_dbfs);

    public native void close();

    /**
     * Stores the microphone's analog level (0..255); returns 0.
     */
    public native int AGCSetAnalogLevel(int volume);

    public native int AGCAnalogLevel();

    /**
     * 1 when the last ProcessCaptureData held voice (always 1 with VAD off).
     */
    public native int VADActiveVoice();

    /**
     * Runs VAD on the first audio_length samples without changing them; 1 when they hold voice.
     */
    public native int VADActiveVoiceRun(short[] audio_data, int audio_length);

    /**
     * Cancels the echo of the rendered audio, then applies AGC and VAD, in place. Returns 0.
     */
    public native int ProcessCaptureData(short[] audio_data, int stream_delay_ms, int rev_stream_delay_ms, int keyDown);

    /**
     * Queues audio sent to the speaker as the echo reference. Returns 0.
     */
    public native int ProcessRenderData(short[] audio_data, int data_length);

    public int ProcessRenderData(short[] audio_data) {
        return ProcessRenderData(audio_data, audio_data.length);
    }

    public native long OpusEncodeCreat(int sampleRate, int channels);

    /**
     * Sets the voice defaults; overhead is the expected packet loss in percent (in-band FEC when above 0).
     */
    public native void OpusEncodeInit(long opusEncoder, int overhead);

    /**
     * Encodes one frame (pcm.length / channels samples) into data; returns its bytes or a negative error.
     */
    public native int OpusEncodeRun(long opusEncoder, short[] pcm, byte[] data);

    public native void OpusEncodeClose(long opusEncoder);

    public native long OpusDecodeCreat(int sampleRate);

    /**
     * Decodes one packet (null or empty conceals a lost one); returns the samples written or a negative error.
     */
    public native int OpusDecodeRun(long opusDecoder, byte[] opusData, short[] pcmData);

    public native void OpusDecodeClose(long opusDecoder);

    public native long AMREncodeCreate(int dtx);

    /**
     * Encodes every whole 160-sample frame of inbuf (8000 Hz) in mode 0..7; returns the bytes written.
     * The DTX setting is the one given to AMREncodeCreate.
     */
    public native int AMREncodeRun(long AMR_NB_Coder_Handle, short[] inbuf, byte[] outbuf, int mode, int dtx);

    public native void AMREncodeClose(long AMR_NB_Coder_Handle);

    public native long AMRDecodeCreate();

    /**
     * Decodes the frames in the first inLenOutLen[0] bytes of inbuf; sets inLenOutLen[0] to the bytes
     * used and inLenOutLen[1] to the samples written.
     */
    public native void AMRDecodeRun(long AMR_NB_Decoder_Handl, byte[] inbuf, short[] outbuf, int[] inLenOutLen);

    public native void AMRDecodeClose(long AMR_NB_Decoder_Handle);

    /**
     * Resamples from srcSampleRate to this instance's rate at speex quality powerLevel (0..10).
     */
    public native long ResampleCreate(int powerLevel, int srcSampleRate);

    public native void ResampleClose(long speexResample);

    /**
     * Returns the samples written to dstData.
     */
    public native int ResampleRun(long speexResample, short[] srcData, int srcDataSize, short[] dstData);

    /**
     * Second-order Butterworth high-pass at 100 Hz (this instance's rate) from samples into out.
     */
    public native void bw_run(short[] samples, short[] out, int samples_no);

    public native long AmrwbEncoder_open();

    /**
     * Encodes every whole 320-sample frame (16000 Hz) in mode 0..8; returns the bytes written.
     * imSelect is not used: frames are always in the storage format.
     */
    public native int AmrwbEncoder_pcm2amr(long AMR_WB_Coder_Handle, short s8InBuf[], byte s8OutBuf[], int modeidx,
            int imSelect);

    public native void AmrwbEncoder_close(long AMR_WB_Coder_Handle);

    public native long AmrwbDecoder_open();

    /**
     * Decodes the frames in s8InAmrBuf; sets consumeAndOutBuf to the bytes used and samples written and
     * returns the samples written.
     */
    public native int AmrwbDecoder_amr2pcm(long AMR_WB_Decoder_Handle, byte[] s8InAmrBuf, short[] s16OutPcmBuf,
            int[] consumeAndOutBuf);

    public native void AmrwbDecoder_close(long AMR_WB_Decoder_Handle);
}
