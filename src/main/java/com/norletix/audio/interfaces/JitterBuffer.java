package com.norletix.audio.interfaces;

/**
 * A jitter buffer that puts packets back in timestamp order. bufz is the handle from
 * audio_buffer_init.
 */
public interface JitterBuffer {

    /**
     * One packet. For a get, data is the array to copy into and len its capacity; both come back
     * set to the packet's bytes.
     */
    class JitterBufferPackage {
        public byte[] data;
        public int len;
        public int sequence;
        public int span;
        public int timestamp;
        public int user_data;
    }

    long audio_buffer_init(int step_size);

    void audio_buffer_destroy(long bufz);

    void audio_buffer_put(long bufz, JitterBufferPackage packet);

    int audio_buffer_get(long bufz, JitterBufferPackage packet, int desired_span, int[] start_offset);

    int audio_buffer_get_pointer_timestamp(long bufz);

    void audio_buffer_tick(long bufz);

    int audio_buffer_ctl(long bufz, int request, int[] ptr);

    int audio_buffer_update_delay(long bufz, JitterBufferPackage packet, int[] start_offset);
}
