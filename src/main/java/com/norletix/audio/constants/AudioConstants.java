/*
 * Shared integer codes for status and data-type tags, the two supported sample rates, and the
 * header bytes written at the start of AMR files.
 */
package com.norletix.audio.constants;

public class AudioConstants {

    /**
     * Status codes 0–2: started, finished, failed to start.
     */
    public static final int STATUS_START = 0;
    public static final int STATUS_FINISH = 1;
    public static final int STATUS_START_ERROR = 2;

    /**
     * Tags 1–3 and 4–6 name the form in which audio is passed around.
     */
    public static final int TYPE_BYTE_ARRAY = 1;
    public static final int TYPE_SHORT_ARRAY = 2;
    public static final int TYPE_AUDIO_PATH = 3;

    public static final int TYPE_BYTE_AUDIO_DATA = 4;
    public static final int TYPE_BYTE_BUFFER_AUDIO_DATA = 5;
    public static final int TYPE_SHORT_AUDIO_DATA = 6;

    public static final int SAMPLE_SIZE_16000 = 16000;
    public static final int SAMPLE_SIZE_8000 = 8000;

    /**
     * "#!AMR\n" is the standard magic header for AMR narrowband files.
     */
    public static final byte[] AMR_HEAD = new byte[] { '#', '!', 'A', 'M',
            'R', '\n' };
    /**
     * "#!AMR-WB\n" is the standard magic header for AMR wideband files.
     */
    public static final byte[] AMR_HEAD_WB = new byte[] { '#', '!', 'A', 'M',
            'R', '-', 'W', 'B', '\n' };
}
