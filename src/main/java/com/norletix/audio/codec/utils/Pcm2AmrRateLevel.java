package com.norletix.audio.codec.utils;

/**
 * AMR-NB rate levels: level n is mode n, 4.75 to 12.2 kbit/s.
 */
public class Pcm2AmrRateLevel {

    /**
     * Bytes of one 20 ms frame per mode, table-of-contents byte included.
     */
    private static final int[] FRAME_BYTES = {13, 14, 16, 18, 20, 21, 27, 32};

    /**
     * @return the bytes of five 20 ms frames at this level
     */
    public static int getBytesPer100Ms(int level) {
        return FRAME_BYTES[level] * 5;
    }
}
