package com.cloud.audio;

/**
 * Java side of speexdsp's jitter buffer in the native library "quadatra". Timestamps and spans are in
 * the units given to audio_buffer_init as step_size.
 */
public class Jitter {

    /**
     * One packet. For get, data is the buffer to fill and len its capacity; get sets len to the bytes
     * returned (0 when none).
     */
    public static class JitterBufferPacket {
        public byte[] data;
        public int len;
        public int timestamp;
        public int span;
        public int sequence;
        public int user_data;
    }

    public native long audio_buffer_init(int step_size);

    public native void audio_buffer_destroy(long bufz);

    public native void audio_buffer_put(long bufz, JitterBufferPacket packet);

    /**
     * Returns speexdsp's JITTER_BUFFER_OK (0), MISSING (1) or INSERTION (2).
     */
    public native int audio_buffer_get(long bufz, JitterBufferPacket packet, int desired_span, int[] start_offset);

    public native int audio_buffer_get_pointer_timestamp(long bufz);

    public native void audio_buffer_tick(long bufz);

    /**
     * request is one of speexdsp's JITTER_BUFFER_SET_* / GET_* codes; ptr[0] is its value.
     */
    public native int audio_buffer_ctl(long bufz, int request, int[] ptr);

    public native int audio_buffer_update_delay(long bufz, JitterBufferPacket packet, int[] start_offset);
}
