/*
 * Exercises the AudioEngine singleton on Robolectric's shadowed audio in two ways: the microphone
 * path from AudioRecord to encoded packets, and the playback path that decodes two users' queued
 * packets and mixes them into one AudioTrack write. setUp sets the AMR codec at 8000 Hz, the
 * parameters, buffer and callbacks, then calls init. The data callback keeps type 4 packets, and
 * the volume callback records each user's latest level. tearDown releases the engine and the codec
 * so the next test configures them afresh.
 */
package com.quadatra.voice.lib.audio;

import static com.norletix.audio.codec.CodecManagerTest.initCodec;
import static com.norletix.audio.codec.CodecManagerTest.sine;
import static com.norletix.audio.codec.CodecManagerTest.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norletix.audio.buffer.AudioBufferJavaImpl;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.utils.AudioDataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

    private final AudioEngine engine = AudioEngine.getInstance();
    /**
     * Filled from the recording side through the data callback and read by the test with timeouts.
     */
    private final BlockingQueue<ByteAudioData> packets = new LinkedBlockingQueue<>();
    private final Map<String, Integer> levels = new ConcurrentHashMap<>();

    @Before
    public void setUp() {
        initCodec(AudioParam.AUDIO_FORMAT_AMR, 8000, 160);
        engine.setAudioParam(new AudioParam());
        engine.setAudioBuffer(new AudioBufferJavaImpl());
        engine.setAudioDataCallback(new AudioDataCallback() {
            @Override
            public void onData(int type, Object data, int level) {
                if (type == 4) {
                    packets.add((ByteAudioData) data);
                }
            }
        });
        engine.setVolumeCallback(new VolumeCallback() {
            @Override
            public void onVolumeLevel(String userId, int level) {
                levels.put(userId, level);
            }
        });
        engine.init();
    }

    @After
    public void tearDown() {
        engine.release();
        CodecManager.getInstance().release();
    }

    @Test
    public void microphoneBecomesType4Packets() throws Exception {
        final int[] read = {0};
        // Each read continues the 400 Hz sine from sample read[0], so consecutive reads join into
        // one steady tone.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                System.arraycopy(sine(size, read[0], 400, 8000, 8000), 0, buffer, offset, size);
                read[0] += size;
                return size;
            }
        });
        engine.setUserId("me");
        engine.getRecorder().start();
        // Two packets are taken so their timestamps can be compared.
        ByteAudioData first = packets.poll(10, TimeUnit.SECONDS);
        ByteAudioData second = packets.poll(10, TimeUnit.SECONDS);
        engine.getRecorder().stop();

        assertNotNull(second);
        assertEquals("me", first.getContext());
        assertEquals(8000, first.getSampleRate());
        assertEquals(AudioParam.AUDIO_FORMAT_AMR, first.getVoiceEncodeType());
        // five 20 ms frames of AMR-NB 12.2 kbit/s, 32 bytes each
        assertEquals(160, first.getData().length);
        // 160 bytes are five 20 ms frames, 100 ms of audio, so consecutive packets are stamped 100
        // ms apart.
        assertEquals(100, second.getTimeStamp() - first.getTimeStamp());
        assertTrue(first.getLevel() > 40);
        // agvPower is the level divided by ten: a level of 57 must give 5.7.
        assertEquals(first.getLevel() / 10f, first.getAgvPower(), 0.001);
        assertTrue(levels.containsKey("me"));
    }

    @Test
    public void twoUsersMixIntoOneWrite() throws Exception {
        final BlockingQueue<byte[]> writes = new LinkedBlockingQueue<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> writes.add(data.clone()));
        CodecManager manager = CodecManager.getInstance();
        for (String user : new String[] {"a", "b"}) {
            manager.openEncodeHandler(user);
            engine.startPullUser(user);
            // A distinct tone per user, 400 Hz for a and 1000 Hz for b, so the mixed write can be
            // checked for both.
            double f = user.equals("a") ? 400 : 1000;
            // AudioCacheImpl hands out a user's packets once five are queued
            for (int p = 0; p < 5; p++) {
                byte[] encoded = new byte[1024];
                // Each packet is 800 samples, 100 ms at 8000 Hz, starting at p * 800 so the sine
                // stays continuous.
                int len = manager.encode(user, sine(800, p * 800, f, 6000, 8000), encoded);
                // Packets come from the engine's own buffer and are tagged with the user as
                // context before playAudio queues them.
                ByteAudioData data = engine.getAudioBuffer().obtain();
                data.setData(Arrays.copyOf(encoded, len));
                data.setContext(user);
                data.setSampleRate(8000);
                engine.playAudio(data);
            }
        }
        engine.getPlayer().start();
        byte[] written = writes.poll(10, TimeUnit.SECONDS);
        engine.getPlayer().stop();

        assertNotNull(written);
        // 1600 bytes are 800 16-bit samples: one 100 ms block that holds both users mixed.
        assertEquals(1600, written.length);
        short[] pcm = new short[800];
        AudioDataUtils.toShortBigArray(written, pcm);
        // Both tones must exceed 3000 in the same write, and both users must have reported a level
        // above 40.
        assertTrue(tone(pcm, 200, 400, 400, 8000) > 3000);
        assertTrue(tone(pcm, 200, 400, 1000, 8000) > 3000);
        assertTrue(levels.get("a") > 40 && levels.get("b") > 40);
    }
}
