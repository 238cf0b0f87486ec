package com.norletix.audio.codec.config;

import com.norletix.audio.model.AudioParam;

/**
 * Codec settings, mirrored from AudioParam by the caller before CodecManager.init.
 */
public class CodecParam {

    /**
     * 8000 selects AMR-NB, 16000 AMR-WB; Opus runs at either.
     */
    public volatile int sampleSizeInHz = AudioParam.SAMPLE_SIZE_IN_HZ_8000;

    public byte audioCodeFormat = AudioParam.AUDIO_FORMAT_AMR;

    /**
     * Samples in one recorded frame; Opus encodes each frame as one packet.
     */
    public volatile int framesPerBuffer = AudioParam.FRAMES_PER_BUFFER;

    /**
     * The echo canceller takes each frame in this many equal parts.
     */
    public volatile int aecLoopCount = 1;

    /**
     * AMR rate level: the AMR mode index, 0 (lowest rate) to 7 (12.2 kbit/s for AMR-NB).
     */
    public int level = 7;

    /**
     * Bytes of AMR-NB per 100 ms at level; CodecManager.init sets it.
     */
    public int amrPerBuffer;
}
