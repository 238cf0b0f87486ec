package com.quadatra.udprealtime.u3d.api;

import android.media.AudioRecord;

import com.quadatra.stubs.server.FileServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.quadatra.udprealtime.u3d.api.UnityReplies.assertResult;
import static org.junit.Assert.assertTrue;

/**
 * Issue 8's record and play jobs through the Unity entry: ChatManageUnity3dExtension -> QuadaTraLib's
 * VoiceFileManager -> the stand-in FileServer, with a voiced tone as the microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatManageUnity3dRecordTest {
    // the microphone has given 1.5 s / the test has stopped the recording
    private static final Semaphore spoken = new Semaphore(0);
    private static final Semaphore stopped = new Semaphore(0);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordUploadAndPlay() throws Exception {
        int port = UnityReplies.freePort();
        System.setProperty("file.port", String.valueOf(port));
        FileServer.main(new String[]{String.valueOf(port), folder.newFolder("files").getPath()});
        // Robolectric asks for the source at every read: each AudioRecord keeps its own
        Map<AudioRecord, Voice> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, Voice::new));
        try (UnityReplies replies = new UnityReplies()) {
            ChatManageUnity3dExtension unity = UnityReplies.startUnity();
            unity.ChatSDKInit(2, "app1", 1, "Game");
            assertResult(0, replies.await("onSDKInitDidFinish", ""));

            // Unity mode 3 is library mode 1: record only, so no url
            unity.startRecord(3, false, "e1");
            stopAfterSpeaking(unity);
            String recorded = replies.await("onRecordCompleteNotify", "");
            assertResult(0, recorded);
            assertTrue(recorded, recorded.matches(".*\"filePath\":\"[^\"]+\\.amr\",\"voiceDuration\":1,\"ext1\":\"e1\".*"));
            assertTrue(replies.await("onUploadVoiceResp", "\"ext1\":\"e1\"").contains("\"voiceUrl\":\"\""));

            // Unity mode 1 is library mode 2: record and upload
            unity.startRecord(1, false, "e2");
            stopAfterSpeaking(unity);
            String uploaded = replies.await("onUploadVoiceResp", "\"ext1\":\"e2\"");
            assertResult(0, uploaded);
            Matcher url = Pattern.compile("\"voiceUrl\":\"(http://127\\.0\\.0\\.1:" + port + "/[^\"]+)\"").matcher(uploaded);
            assertTrue(uploaded, url.find());

            unity.startPlayVoiceByUrl(url.group(1));
            assertResult(0, replies.await("onPlayAudioCompleteNotify", ""));

            unity.startPlayVoice("");
            assertResult(10010, replies.await("onPlayAudioCompleteNotify", ""));
        }
    }

    /** The player lets go of the button once the microphone has given 1.5 s. */
    private static void stopAfterSpeaking(ChatManageUnity3dExtension unity) throws InterruptedException {
        assertTrue("no 1.5 s of recording", spoken.tryAcquire(10, TimeUnit.SECONDS));
        unity.stopRecord();
        stopped.release();
    }

    /** A voice-like microphone: 120 Hz and harmonics, modulated at 4 Hz; at 1.5 s a read waits for the stop. */
    private static class Voice implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private long position;

        Voice(AudioRecord record) {
            rate = record.getSampleRate();
        }

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
            if (position < rate * 3 / 2 && position + size >= rate * 3 / 2) {
                spoken.release();
                try {
                    stopped.tryAcquire(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            for (int i = 0; i < size; i++, position++) {
                double t = (double) position / rate;
                double voiced = 0;
                for (int k = 1; k <= 5; k++) {
                    voiced += Math.sin(2 * Math.PI * 120 * k * t) / k;
                }
                buffer[offset + i] = (short) (7000 * (0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t)) * voiced);
            }
            return size;
        }
    }
}
