/*
 * Adapts the JitterBuffer interface to Jitter by copying each JitterBufferPackage field into a
 * Jitter.JitterBufferPacket before the call. For get and update_delay it also copies the fields
 * back out afterwards. The buffer itself is a long handle from audio_buffer_init that the caller
 * passes to every later call and finally to audio_buffer_destroy. Each of put, get and
 * update_delay reuses its own lazily created packet, kept as instance state across calls.
 */
package com.cloud.audio;

import com.norletix.audio.interfaces.JitterBuffer;

public class CloudJitterBuffer implements JitterBuffer {

  private Jitter jitter;
  /**
   * Fields are assigned, not cloned, so the packet shares whatever objects the caller's package
   * refers to.
   */
  private Jitter.JitterBufferPacket putJitterBufferPacket;
  private Jitter.JitterBufferPacket getJitterBufferPacket;
  private Jitter.JitterBufferPacket delayJitterBufferPacket;

  public CloudJitterBuffer() {
    jitter = new Jitter();
  }

  @Override
  public long audio_buffer_init(int step_size) {
    return jitter.audio_buffer_init(step_size);
  }

  @Override
  public void audio_buffer_destroy(long bufz) {
    jitter.audio_buffer_destroy(bufz);
  }

  @Override
  public void audio_buffer_put(long bufz, JitterBufferPackage packet) {
    if (null == putJitterBufferPacket) {
      putJitterBufferPacket = new Jitter.JitterBufferPacket();
    }
    // With a null packet the copy is skipped and the reused packet is passed as is, holding the
    // previous put's fields or, on the first call, its defaults.
    if (null != packet) {
      putJitterBufferPacket.data = packet.data;
      putJitterBufferPacket.len = packet.len;
      putJitterBufferPacket.sequence = packet.sequence;
      putJitterBufferPacket.span = packet.span;
      putJitterBufferPacket.timestamp = packet.timestamp;
      putJitterBufferPacket.user_data = packet.user_data;
    }
    jitter.audio_buffer_put(bufz, putJitterBufferPacket);
  }

  @Override
  public int audio_buffer_get(long bufz, JitterBufferPackage packet,
      int desired_span, int[] start_offset) {
    if (null == getJitterBufferPacket) {
      getJitterBufferPacket = new Jitter.JitterBufferPacket();
    }
    if (null != packet) {
      getJitterBufferPacket.data = packet.data;
      getJitterBufferPacket.len = packet.len;
      getJitterBufferPacket.sequence = packet.sequence;
      getJitterBufferPacket.span = packet.span;
      getJitterBufferPacket.timestamp = packet.timestamp;
      getJitterBufferPacket.user_data = packet.user_data;
    }
    int ret = jitter.audio_buffer_get(bufz, getJitterBufferPacket, desired_span, start_offset);
    // Copies the fields Jitter set on the scratch packet back into the caller's package, which is
    // how the fetched packet reaches the caller.
    if (null != packet) {
      packet.data = getJitterBufferPacket.data;
      packet.len = getJitterBufferPacket.len;
      packet.sequence = getJitterBufferPacket.sequence;
      packet.span = getJitterBufferPacket.span;
      packet.timestamp = getJitterBufferPacket.timestamp;
      packet.user_data = getJitterBufferPacket.user_data;
    }

    return ret;
  }

  @Override
  public int audio_buffer_get_pointer_timestamp(long bufz) {
    return jitter.audio_buffer_get_pointer_timestamp(bufz);
  }

  @Override
  public void audio_buffer_tick(long bufz) {
    jitter.audio_buffer_tick(bufz);
  }

  /**
   * Both request and ptr pass to Jitter unchanged; since ptr is an array, values Jitter writes
   * into it reach the caller.
   */
  @Override
  public int audio_buffer_ctl(long bufz, int request, int[] ptr) {
    return jitter.audio_buffer_ctl(bufz, request, ptr);
  }

  @Override
  public int audio_buffer_update_delay(long bufz, JitterBufferPackage packet,
      int[] start_offset) {
    int ret = 0;
    if (null == delayJitterBufferPacket) {
      delayJitterBufferPacket = new Jitter.JitterBufferPacket();
    }
    if (null != packet) {
      delayJitterBufferPacket.data = packet.data;
      delayJitterBufferPacket.len = packet.len;
      delayJitterBufferPacket.sequence = packet.sequence;
      delayJitterBufferPacket.span = packet.span;
      delayJitterBufferPacket.timestamp = packet.timestamp;
      delayJitterBufferPacket.user_data = packet.user_data;
      ret = jitter.audio_buffer_update_delay(bufz, delayJitterBufferPacket, start_offset);
      if (null != packet) {
        packet.data = delayJitterBufferPacket.data;
        packet.len = delayJitterBufferPacket.len;
        packet.sequence = delayJitterBufferPacket.sequence;
        packet.span = delayJitterBufferPacket.span;
        packet.timestamp = delayJitterBufferPacket.timestamp;
        packet.user_data = delayJitterBufferPacket.user_data;
      }
    } else {
      // With no packet, Jitter receives null for both the packet and start_offset, even if the
      // caller supplied a start_offset array.
      ret = jitter.audio_buffer_update_delay(bufz, null, null);
    }
    return ret;
  }
}
