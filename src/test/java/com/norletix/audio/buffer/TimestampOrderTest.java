/*
 * Checks two ways of putting audio packets back into timestamp order. The first test feeds the
 * native jitter buffer from the "quadatra" library out of order and reads it back one tick at a
 * time. The second runs AudioSortDecodeCache with a transform that writes each packet's timestamp
 * into every sample. The order of the decoded frames then shows the order in which packets were
 * decoded.
 */
package com.norletix.audio.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cloud.audio.CloudJitterBuffer;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.JitterBuffer.JitterBufferPackage;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.model.ShortAudioData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimestampOrderTest {

    @Test
    public void jitterBufferGivesPacketsBackInTimestampOrder() {
        System.loadLibrary("quadatra");
        CloudJitterBuffer jitter = new CloudJitterBuffer();
        // The handle returned by init is passed to every later call and released by destroy.
        long buffer = jitter.audio_buffer_init(20);
        for (int timestamp : new int[] {40, 0, 20}) {
            JitterBufferPackage packet = new JitterBufferPackage();
            // Each packet's single byte equals its timestamp, so the returned byte shows which
            // packet came out.
            packet.data = new byte[] {(byte) timestamp};
            packet.len = 1;
            packet.timestamp = timestamp;
            packet.span = 20;
            jitter.audio_buffer_put(buffer, packet);
        }
        List<Integer> got = new ArrayList<>();
        // Five rounds allow for gets that return non-zero before or between the three packets.
        // Only gets returning 0 add to got.
        for (int i = 0; i < 5; i++) {
            JitterBufferPackage packet = new JitterBufferPackage();
            packet.data = new byte[8];
            // data is the output buffer, and len gives the buffer its 8-byte capacity.
            packet.len = packet.data.length;
            if (jitter.audio_buffer_get(buffer, packet, 20, new int[1]) == 0) {
                got.add((int) packet.data[0]);
                assertEquals(packet.data[0], packet.timestamp);
            }
            // The tick runs every round, also after a failed get.
            jitter.audio_buffer_tick(buffer);
        }
        jitter.audio_buffer_destroy(buffer);
        assertEquals(Arrays.asList(0, 20, 40), got);
    }

    @Test
    public void sortDecodeCacheDecodesInTimestampOrderAndDropsOlderFrames() {
        // stand-in decoder: one frame whose samples all hold the packet's timestamp
        AudioDataTransform transform = new AudioDataTransform() {
            @Override
            public int transform(short[] pcm, byte[] out) {
                return 0;
            }

            @Override
            public int transform(ByteAudioData in, short[] out) {
                // The timestamps 100, 200 and 300 fit in a short, so the cast keeps them exactly.
                Arrays.fill(out, 0, AudioParam.FRAMES_PER_BUFFER, (short) in.getTimeStamp());
                return AudioParam.FRAMES_PER_BUFFER;
            }
        };
        // The packets are added as 300, 100, 200, and get must return them as 100, 200, 300.
        AudioSortDecodeCache cache = new AudioSortDecodeCache(transform, new AudioBufferJavaImpl());
        for (long timestamp : new long[] {300, 100, 200}) {
            cache.add(packet(timestamp));
        }
        for (int timestamp : new int[] {100, 200, 300}) {
            short[] frame = ((ShortAudioData) cache.get()).getData();
            short[] expected = new short[AudioParam.FRAMES_PER_BUFFER];
            Arrays.fill(expected, (short) timestamp);
            assertArrayEquals(expected, frame);
        }
        // a frame no newer than the last one handed out counts as a restart and is dropped
        cache.add(packet(250));
        assertNull(cache.get());
    }

    private static ByteAudioData packet(long timestamp) {
        ByteAudioData data = new ByteAudioData(new byte[1], "u");
        // The one-byte payload's contents do not matter, because the transform ignores them.
        data.setSampleRate(8000);
        data.setTimeStamp(timestamp);
        return data;
    }
}
