package com.quadatra.voice.lib.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cloud.audio.CloudCodecJni;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.constants.AudioConstants;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoiceFileTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final StringBuilder events = new StringBuilder();
    private VoiceFileInfo finished;
    private int recordedMs;

    @Test
    public void playingANonAmrFileFails() throws Exception {
        File file = folder.newFile("voice.amr");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("RIFF....WAVE".getBytes("UTF-8"));
        }
        new PlayServiceImpl().startPlayVoice(file.getPath(), playCallback());
        waitFor("error");
        assertEquals("error 10012;", events.toString());
    }

    @Test
    public void tooShortRecordingFails() throws Exception {
        initCodec(8000);
        feedMicrophone();
        RecordServiceImpl recorder = new RecordServiceImpl();
        File file = new File(folder.getRoot(), "short.amr");
        recorder.startVoiceRecord(RecordParam.create().setMode(1).setFilePath(file.getPath()).builder(), recordCallback());
        Thread.sleep(300);
        recorder.stopVoiceRecord();
        waitFor("error");
        assertTrue(events.toString(), events.toString().endsWith("error 10007;"));
        assertTrue(!file.exists() && !recorder.isRecording());
    }

    @Test
    public void recordedFilePlaysBack() throws Exception {
        initCodec(16000);
        feedMicrophone();
        final AtomicLong playedBytes = new AtomicLong();
        final AtomicLong peak = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            playedBytes.addAndGet(data.length);
            for (int i = 0; i + 1 < data.length; i += 2) {
                peak.accumulateAndGet(Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))), Math::max);
            }
        });
        RecordServiceImpl recorder = new RecordServiceImpl();
        File file = new File(folder.getRoot(), "tone.amr");
        recorder.startVoiceRecord(RecordParam.create().setMode(1).setFilePath(file.getPath()).setExt1("x").builder(), recordCallback());
        idleUntil(() -> recordedMs >= 1500, 10000);
        recorder.stopVoiceRecord();
        waitFor("finish");
        assertNotNull(events.toString(), finished);
        assertEquals(file.getPath(), finished.getFilePath());
        assertEquals("x", finished.getExt1());
        assertEquals(1.5f, finished.getDuration(), 0.2f);
        byte[] amr = Files.readAllBytes(file.toPath());
        assertArrayEquals(AudioConstants.AMR_HEAD_WB, Arrays.copyOf(amr, AudioConstants.AMR_HEAD_WB.length));

        events.setLength(0);
        PlayServiceImpl player = new PlayServiceImpl();
        player.startPlayVoice(file.getPath(), playCallback());
        waitFor("finish");
        assertTrue(events.toString(), events.toString().startsWith("start;volume;"));
        assertTrue(!player.isPlaying());
        // 16-bit samples at 16000 Hz, about as long as the recording
        assertEquals(finished.getDuration(), playedBytes.get() / 32000f, 0.1f);
        // the tone comes back, not silence
        assertTrue("peak " + peak.get(), peak.get() > 4000);
    }

    private static void initCodec(int sampleRate) {
        CodecManager.getInstance().getCodecParam().sampleSizeInHz = sampleRate;
        CodecManager.getInstance().setJniSoName("quadatra");
        CodecManager.getInstance().setCodecJni(new CloudCodecJni());
        CodecManager.getInstance().init();
    }

    /** A 440 Hz tone, read in real time. */
    private static void feedMicrophone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long position;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, position++) {
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * position / record.getSampleRate()));
                }
                try {
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private void waitFor(String event) throws InterruptedException {
        idleUntil(() -> events.indexOf(event) >= 0, 5000);
    }

    /** Runs the main looper until done, at most about timeoutMs. */
    private static void idleUntil(BooleanSupplier done, int timeoutMs) throws InterruptedException {
        for (int i = 0; i < timeoutMs / 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecordCallback recordCallback() {
        return new RecordCallback() {
            @Override
            public void onStart(RecordParam recordParam) {
                events.append("start;");
            }

            @Override
            public void onVolume(int time, float volume) {
                recordedMs = time;
                if (!events.toString().endsWith("volume;")) {
                    events.append("volume;");
                }
            }

            @Override
            public void onFinish(VoiceFileInfo voiceFileInfo) {
                finished = voiceFileInfo;
                events.append("finish;");
            }

            @Override
            public void onError(int code, String msg, RecordParam recordParam) {
                events.append("error ").append(code).append(";");
            }
        };
    }

    private PlayCallback playCallback() {
        return new PlayCallback() {
            @Override
            public void onStart() {
                events.append("start;");
            }

            @Override
            public void onVolume(int time, float volume) {
                if (!events.toString().endsWith("volume;")) {
                    events.append("volume;");
                }
            }

            @Override
            public void onFinish() {
                events.append("finish;");
            }

            @Override
            public void onError(int code, String msg) {
                events.append("error ").append(code).append(";");
            }
        };
    }
}
