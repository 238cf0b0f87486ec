package com.norletix.audio.utils;

public class AudioDataUtils {

    /**
     * Volume of a PCM frame in dB of its mean power: 0 for silence, about 90 at full scale.
     */
    public static int computeLevel(short[] pcm) {
        double sum = 0;
        for (short s : pcm) {
            sum += (double) s * s;
        }
        double mean = sum / pcm.length;
        return mean < 1 ? 0 : (int) (10 * Math.log10(mean));
    }

    /**
     * 16-bit PCM bytes, low byte first (as MediaCodec and AudioTrack use them), to samples. Fills
     * at most out.length samples.
     */
    public static void toShortBigArray(byte[] src, short[] out) {
        int n = Math.min(src.length / 2, out.length);
        for (int i = 0; i < n; i++) {
            out[i] = (short) ((src[2 * i] & 0xff) | (src[2 * i + 1] << 8));
        }
    }

    /**
     * Interleaved stereo to mono by averaging each pair; out holds half as many samples as in.
     */
    public static void twoChannelToOne(short[] in, short[] out) {
        int n = Math.min(in.length / 2, out.length);
        for (int i = 0; i < n; i++) {
            out[i] = (short) ((in[2 * i] + in[2 * i + 1]) / 2);
        }
    }
}
