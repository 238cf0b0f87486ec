/*
 * Bundles global audio settings: output stream type, environment selector, sample size, transport
 * audio format and protocol version. The defaults are the music stream, ENV_PRODUCT_INLAND, 16000,
 * AMR and version 2. Values are set through create(), the Builder setters and builder(), which
 * hands the Builder to the public constructor. Every field also has a plain setter, so a built
 * instance can still be changed afterwards.
 */
package com.quadatra.voice.lib.model;

import android.media.AudioManager;

/**
 * 全局系统可调整参数
 */
public class VoiceParam {

    // 测试环境
    public static final int ENV_TEST = 0;
    // 国内正式环境
    public static final int ENV_PRODUCT_INLAND = 1;

    /**
     * Protocol version choices for setVersion; WebviewParam also defaults to VERSION_2.
     */
    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;

    /**
     * Byte codes stored in audioFormat; AMR, with value 1, is the default.
     */
    public static final byte AUDIO_FORMAT_OPUS = 0;
    public static final byte AUDIO_FORMAT_AMR = 1;

    // 默认 STREAM_MUSIC,3
    private int streamType = AudioManager.STREAM_MUSIC;
    // 默认ENV_PRODUCT_INLAND
    private int env = ENV_PRODUCT_INLAND;
    // 默认16000
    private int sampleSize = 16000;
    // 通讯格式, 默认AUDIO_FORMAT_AMR
    private byte audioFormat = AUDIO_FORMAT_AMR;
    // 默认V2
    private int version = VERSION_2;

    private VoiceParam() {}

    /**
     * Public, unlike RecordParam's constructor, so it can also be called directly with a Builder.
     * All five fields are overwritten from the Builder, so the field initializers matter only for
     * the private no-arg constructor. Passing null throws NullPointerException at the first field
     * read.
     */
    public VoiceParam(Builder builder) {
        this.streamType = builder.streamType;
        this.env = builder.env;
        this.audioFormat = builder.audioFormat;
        this.sampleSize = builder.sampleSize;
        this.version = builder.version;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public byte getAudioFormat() {
        return audioFormat;
    }

    public int getVersion() {
        return version;
    }

    public int getStreamType() {
        return streamType;
    }

    public int getEnv() {
        return env;
    }

    /**
     * @param streamType {@link AudioManager}
     *                   STREAM_VOICE_CALL, STREAM_SYSTEM, STREAM_RING, STREAM_MUSIC,
     *                   STREAM_ALARM, STREAM_NOTIFICATION, STREAM_BLUETOOTH_SCO, STREAM_SYSTEM_ENFORCED,
     *                   STREAM_DTMF, STREAM_TTS, STREAM_ACCESSIBILITY.
     */
    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setEnv(int env) {
        this.env = env;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void setAudioFormat(byte audioFormat) {
        this.audioFormat = audioFormat;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        /**
         * These defaults repeat the field initializers, so a Builder with no setters called yields
         * the same values, such as sampleSize 16000 and audioFormat 1.
         */
        private int streamType = AudioManager.STREAM_MUSIC;
        private int env = ENV_PRODUCT_INLAND;
        private int sampleSize = 16000;
        private byte audioFormat = AUDIO_FORMAT_AMR;
        private int version = VERSION_2;

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setEnv(int env) {
            this.env = env;
            return this;
        }

        public Builder setSampleSize(int sampleSize) {
            this.sampleSize = sampleSize;
            return this;
        }

        public Builder setAudioFormat(byte audioFormat) {
            this.audioFormat = audioFormat;
            return this;
        }

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        /**
         * Returns a fresh VoiceParam on every call.
         */
        public VoiceParam builder() {
            return new VoiceParam(this);
        }
    }
}
