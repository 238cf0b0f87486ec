/*
 * Routes every CodecJni call (audio processing, voice activity, gain control, Opus, AMR and
 * wideband AMR coding, resampling) straight to one Apm object and returns its result unchanged.
 * init must succeed before any other method, because each one dereferences the apm field. Codec
 * and resampler work follows a create or open, then run, then close order on a long handle that
 * Apm returns. This class stores none of those handles, so the caller owns them and must pass each
 * one back to the matching run and close.
 */
package com.cloud.audio;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.interfaces.CodecJni;

public class CloudCodecJni implements CodecJni {

  /**
   * Set only by init. It stays null if init was never called or the Apm constructor threw, and
   * then every delegated call throws NullPointerException.
   */
  private Apm apm;

  @Override
  public void init(int sampleRateHz, int enable_aec, int enable_aecm, int enable_vad, int enable_agc,
      int agc_mode, int agc_volume, int agc_target_level_dbfs) {
    // Any Exception from the constructor is logged here and not rethrown, so init returns normally
    // either way.
    try {
      apm = new Apm(sampleRateHz, enable_aec, enable_aecm, enable_vad, enable_agc, agc_mode, agc_volume,
          agc_target_level_dbfs);
    } catch (Exception e) {
      e.printStackTrace();
      MLog.e("new Apm error : " + e);
    }
  }

  @Override
  public void close() {
    // Closes the current Apm. The field is not cleared, so the same object stays referenced after
    // close.
    apm.close();
  }

  @Override
  public int AGCSetAnalogLevel(int volume) {
    return apm.AGCSetAnalogLevel(volume);
  }

  @Override
  public int AGCAnalogLevel() {
    return apm.AGCAnalogLevel();
  }

  @Override
  public int VADActiveVoice() {
    return apm.VADActiveVoice();
  }

  @Override
  public int VADActiveVoiceRun(short[] audio_data, int audio_length) {
    return apm.VADActiveVoiceRun(audio_data, audio_length);
  }

  @Override
  public int ProcessCaptureData(short[] audio_data, int stream_delay_ms, int rev_stream_delay_ms, int keyDown) {
    return apm.ProcessCaptureData(audio_data, stream_delay_ms, rev_stream_delay_ms, keyDown);
  }

  @Override
  public int ProcessRenderData(short[] audio_data, int data_length) {
    return apm.ProcessRenderData(audio_data, data_length);
  }

  /**
   * Overload without a length; how much of the array is processed is left to Apm, which receives
   * only the array.
   */
  @Override
  public int ProcessRenderData(short[] audio_data) {
    return apm.ProcessRenderData(audio_data);
  }

  /**
   * Returns a handle for OpusEncodeInit, OpusEncodeRun and OpusEncodeClose. The decoder side pairs
   * OpusDecodeCreat with OpusDecodeRun and OpusDecodeClose the same way.
   */
  @Override
  public long OpusEncodeCreat(int sampleRate, int channels) {
    return apm.OpusEncodeCreat(sampleRate, channels);
  }

  @Override
  public void OpusEncodeInit(long opusEncoder, int overhead) {
    apm.OpusEncodeInit(opusEncoder, overhead);
  }

  @Override
  public int OpusEncodeRun(long opusEncoder, short[] pcm, byte[] data) {
    return apm.OpusEncodeRun(opusEncoder, pcm, data);
  }

  @Override
  public void OpusEncodeClose(long opusEncoder) {
    apm.OpusEncodeClose(opusEncoder);
  }

  @Override
  public long OpusDecodeCreat(int sampleRate) {
    return apm.OpusDecodeCreat(sampleRate);
  }

  @Override
  public int OpusDecodeRun(long opusDecoder, byte[] opusData, short[] pcmData) {
    return apm.OpusDecodeRun(opusDecoder, opusData, pcmData);
  }

  @Override
  public void OpusDecodeClose(long opusDecoder) {
    apm.OpusDecodeClose(opusDecoder);
  }

  @Override
  public long AMREncodeCreate(int dtx) {
    return apm.AMREncodeCreate(dtx);
  }

  @Override
  public int AMREncodeRun(long AMR_NB_Coder_Handle, short[] inbuf, byte[] outbuf, int mode, int dtx) {
    return apm.AMREncodeRun(AMR_NB_Coder_Handle, inbuf, outbuf, mode, dtx);
  }

  @Override
  public void AMREncodeClose(long AMR_NB_Coder_Handle) {
    apm.AMREncodeClose(AMR_NB_Coder_Handle);
  }

  @Override
  public long AMRDecodeCreate() {
    return apm.AMRDecodeCreate();
  }

  /**
   * Returns nothing, so any output, including values written into the inLenOutLen array, reaches
   * the caller through the arrays, which Java passes by reference.
   */
  @Override
  public void AMRDecodeRun(long AMR_NB_Decoder_Handl, byte[] inbuf, short[] outbuf, int[] inLenOutLen) {
    apm.AMRDecodeRun(AMR_NB_Decoder_Handl, inbuf, outbuf, inLenOutLen);
  }

  @Override
  public void AMRDecodeClose(long AMR_NB_Decoder_Handle) {
    apm.AMRDecodeClose(AMR_NB_Decoder_Handle);
  }

  /**
   * The returned handle is passed to ResampleRun and finally to ResampleClose.
   */
  @Override
  public long ResampleCreate(int powerLevel, int srcSampleRate) {
    return apm.ResampleCreate(powerLevel, srcSampleRate);
  }

  @Override
  public void ResampleClose(long speexResample) {
    apm.ResampleClose(speexResample);
  }

  @Override
  public int ResampleRun(long speexResample,
      short[] srcData, int srcDataSize,
      short[] dstData) {
    return apm.ResampleRun(speexResample, srcData, srcDataSize, dstData);
  }

  @Override
  public void bw_run(short[] samples, short[] out, int samples_no) {
    apm.bw_run(samples, out, samples_no);
  }

  /**
   * Wideband AMR uses open/close naming instead of create/close, but the handle flows the same way
   * into AmrwbEncoder_pcm2amr and AmrwbEncoder_close.
   */
  @Override
  public long AmrwbEncoder_open() {
    return apm.AmrwbEncoder_open();
  }

  @Override
  public int AmrwbEncoder_pcm2amr(long AMR_WB_Coder_Handle, short s8InBuf[], byte s8OutBuf[], int modeidx,
      int imSelect) {
    return apm.AmrwbEncoder_pcm2amr(AMR_WB_Coder_Handle, s8InBuf, s8OutBuf, modeidx, imSelect);
  }

  @Override
  public void AmrwbEncoder_close(long AMR_WB_Coder_Handle) {
    apm.AmrwbEncoder_close(AMR_WB_Coder_Handle);
  }

  @Override
  public long AmrwbDecoder_open() {
    return apm.AmrwbDecoder_open();
  }

  @Override
  public int AmrwbDecoder_amr2pcm(long AMR_WB_Decoder_Handle, byte[] s8InAmrBuf, short[] s16OutPcmBuf,
      int[] consumeAndOutBuf) {
    return apm.AmrwbDecoder_amr2pcm(AMR_WB_Decoder_Handle, s8InAmrBuf, s16OutPcmBuf, consumeAndOutBuf);
  }

  @Override
  public void AmrwbDecoder_close(long AMR_WB_Decoder_Handle) {
    apm.AmrwbDecoder_close(AMR_WB_Decoder_Handle);
  }
}
