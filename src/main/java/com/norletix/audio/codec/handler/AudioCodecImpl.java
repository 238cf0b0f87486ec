package com.norletix.audio.codec.handler;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.codec.interfaces.ICodec;
import com.norletix.audio.model.AudioParam;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opus and AMR through CodecJni, plus the capture processing (echo cancellation, AGC, VAD).
 * AMR is AMR-NB at 8000 Hz (160-sample frames) and AMR-WB at 16000 Hz (320-sample frames), in the
 * storage format, so frames simply follow each other. Opus encodes each framesPerBuffer samples
 * as one packet; a run of packets is written as a length byte followed by the packet, repeated.
 */
public class AudioCodecImpl implements ICodec<short[], byte[]> {

    /**
     * Largest Opus packet, so that its length fits the one length byte.
     */
    private static final int OPUS_MAX_PACKET = 255;

    /**
     * Expected packet loss in percent handed to the Opus encoder; 0 turns in-band FEC off, since
     * lost packets are not concealed here.
     */
    private static final int OPUS_PACKET_LOSS = 0;

    /**
     * AGC mode 2 is adaptive digital; volume is the analog level 0..255.
     */
    private static final int AGC_MODE = 2;

    private final CodecJni codecJni;

    private CodecParam codecParam = new CodecParam();

    private int agcTargetLevelDbfs = 9;

    private int agcVolume = 255;

    /**
     * AMR mode of the encoders opened with their own mode; the others use codecParam.level.
     */
    private final Map<Long, Integer> encodeModes = new ConcurrentHashMap<>();

    /**
     * Capture and render run on different threads over one native processor.
     */
    private final Object apmLock = new Object();

    public AudioCodecImpl(CodecJni codecJni) {
        this.codecJni = codecJni;
    }

    @Override
    public void setParams(CodecParam codecParam) {
        this.codecParam = codecParam;
    }

    @Override
    public void init() {
        MLog.i("AudioCodecImpl init : " + codecParam.sampleSizeInHz);
        synchronized (apmLock) {
            codecJni.init(codecParam.sampleSizeInHz, 1, 0, 1, 1, AGC_MODE, agcVolume, agcTargetLevelDbfs);
        }
    }

    @Override
    public void release() {
        synchronized (apmLock) {
            codecJni.close();
        }
    }

    /**
     * Restarts the capture processing with AGC target level (dBFS) and analog volume. Codec
     * handles are not affected.
     */
    @Override
    public void setAgc(int level, int gain) {
        agcTargetLevelDbfs = level;
        agcVolume = gain;
        synchronized (apmLock) {
            codecJni.close();
            codecJni.init(codecParam.sampleSizeInHz, 1, 0, 1, 1, AGC_MODE, agcVolume, agcTargetLevelDbfs);
        }
    }

    private boolean isWideband() {
        return codecParam.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_16000;
    }

    @Override
    public long createEncodeHandle(int format) {
        if (format == AudioParam.AUDIO_FORMAT_OPUS) {
            long handle = codecJni.OpusEncodeCreat(codecParam.sampleSizeInHz, 1);
            codecJni.OpusEncodeInit(handle, OPUS_PACKET_LOSS);
            return handle;
        }
        return isWideband() ? codecJni.AmrwbEncoder_open() : codecJni.AMREncodeCreate(0);
    }

    /**
     * useMode is the AMR mode this encoder uses instead of codecParam.level.
     */
    @Override
    public long createEncodeHandle(int format, int useMode) {
        long handle = createEncodeHandle(format);
        if (format == AudioParam.AUDIO_FORMAT_AMR) {
            encodeModes.put(handle, useMode);
        }
        return handle;
    }

    @Override
    public long createDecodeHandle(int format) {
        if (format == AudioParam.AUDIO_FORMAT_OPUS) {
            return codecJni.OpusDecodeCreat(codecParam.sampleSizeInHz);
        }
        return isWideband() ? codecJni.AmrwbDecoder_open() : codecJni.AMRDecodeCreate();
    }

    @Override
    public void destroyEncodeHandle(long handle, int format) {
        if (format == AudioParam.AUDIO_FORMAT_OPUS) {
            codecJni.OpusEncodeClose(handle);
        } else if (isWideband()) {
            codecJni.AmrwbEncoder_close(handle);
        } else {
            codecJni.AMREncodeClose(handle);
        }
        encodeModes.remove(handle);
    }

    @Override
    public void destroyDecodeHandle(long handle, int format) {
        if (format == AudioParam.AUDIO_FORMAT_OPUS) {
            codecJni.OpusDecodeClose(handle);
        } else if (isWideband()) {
            codecJni.AmrwbDecoder_close(handle);
        } else {
            codecJni.AMRDecodeClose(handle);
        }
    }

    /**
     * Encodes the whole frames among the first numsample samples.
     *
     * @return the bytes written to output, or the codec's negative error
     */
    @Override
    public int encoder(long handle, int format, short[] input, byte[] output, int numsample) {
        short[] pcm = numsample == input.length ? input : Arrays.copyOf(input, numsample);
        if (format != AudioParam.AUDIO_FORMAT_OPUS) {
            Integer mode = encodeModes.get(handle);
            int amrMode = mode == null ? codecParam.level : mode;
            return isWideband() ? codecJni.AmrwbEncoder_pcm2amr(handle, pcm, output, amrMode, 0)
                    : codecJni.AMREncodeRun(handle, pcm, output, amrMode, 0);
        }
        short[] frame = new short[codecParam.framesPerBuffer];
        byte[] packet = new byte[OPUS_MAX_PACKET];
        int written = 0;
        for (int i = 0; i + frame.length <= numsample; i += frame.length) {
            System.arraycopy(pcm, i, frame, 0, frame.length);
            int len = codecJni.OpusEncodeRun(handle, frame, packet);
            if (len < 0) {
                return len;
            }
            output[written++] = (byte) len;
            System.arraycopy(packet, 0, output, written, len);
            written += len;
        }
        return written;
    }

    @Override
    public int encoder(long handle, int format, short[] input, byte[] output) {
        return encoder(handle, format, input, output, input.length);
    }

    /**
     * Decodes every frame of input, as far as output has room.
     *
     * @return the samples written to output, or the codec's negative error
     */
    @Override
    public int decode(long handle, int format, byte[] input, short[] output) {
        if (format != AudioParam.AUDIO_FORMAT_OPUS) {
            if (isWideband()) {
                return codecJni.AmrwbDecoder_amr2pcm(handle, input, output, new int[2]);
            }
            int[] inLenOutLen = {input.length, 0};
            codecJni.AMRDecodeRun(handle, input, output, inLenOutLen);
            return inLenOutLen[1];
        }
        // room for the longest Opus packet, 120 ms
        short[] pcm = new short[codecParam.sampleSizeInHz * 120 / 1000];
        int read = 0;
        int written = 0;
        while (read < input.length) {
            int len = input[read++] & 0xff;
            if (read + len > input.length) {
                break;
            }
            int samples = codecJni.OpusDecodeRun(handle, Arrays.copyOfRange(input, read, read + len), pcm);
            if (samples < 0) {
                return samples;
            }
            read += len;
            if (written + samples > output.length) {
                break;
            }
            System.arraycopy(pcm, 0, output, written, samples);
            written += samples;
        }
        return written;
    }

    @Override
    public void setRenderData(short[] data) {
        synchronized (apmLock) {
            codecJni.ProcessRenderData(data);
        }
    }

    /**
     * Processes data in place, in aecLoopCount equal parts.
     */
    @Override
    public short[] echoCancellation(short[] data) {
        short[] part = new short[data.length / codecParam.aecLoopCount];
        synchronized (apmLock) {
            for (int i = 0; i + part.length <= data.length; i += part.length) {
                System.arraycopy(data, i, part, 0, part.length);
                codecJni.ProcessCaptureData(part, 0, 0, 0);
                System.arraycopy(part, 0, data, i, part.length);
            }
        }
        return data;
    }

    /**
     * @return 1 when data holds voice
     */
    @Override
    public int vadActiveVoiceRun(short[] data, int samplingRate) {
        synchronized (apmLock) {
            return codecJni.VADActiveVoiceRun(data, data.length);
        }
    }
}
