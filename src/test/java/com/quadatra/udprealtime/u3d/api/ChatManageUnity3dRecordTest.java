package com.quadatra.udprealtime.u3d.api;

import android.Manifest;
import android.media.AudioRecord;
import android.os.Looper;

import com.lorradex.world.MainActivity;
import com.quadatra.stubs.StubServerConfig;
import com.quadatra.stubs.server.FileServer;
import com.quadatra.voice.lib.config.ConfigManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8's record and play jobs through the Unity entry: ChatManageUnity3dExtension -> QuadaTraLib's
 * VoiceFileManager -> the stand-in FileServer, with a voiced tone as the microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatManageUnity3dRecordTest {
    private static final List<String> unityLines = new ArrayList<>();
    // the microphone has given 1.5 s / the test has stopped the recording
    private static final Semaphore spoken = new Semaphore(0);
    private static final Semaphore stopped = new Semaphore(0);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordUploadAndPlay() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("file.port", String.valueOf(port));
        FileServer.main(new String[]{String.valueOf(port), folder.newFolder("files").getPath()});
        // Robolectric asks for the source at every read: each AudioRecord keeps its own
        Map<AudioRecord, Voice> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, Voice::new));
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("UnitySendMessage Game.")) {
                    synchronized (unityLines) {
                        unityLines.add(line);
                    }
                }
                super.println(line);
            }
        });
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            ConfigManager.getInstance().setDelegate(new StubServerConfig());
            ChatManageUnity3dExtension unity = ChatManageUnity3dExtension.Instance();
            unity.ChatSDKInit(2, "app1", 1, "Game");
            assertResult(0, await("onSDKInitDidFinish", ""));

            // Unity mode 3 is library mode 1: record only, so no url
            unity.startRecord(3, false, "e1");
            stopAfterSpeaking(unity);
            String recorded = await("onRecordCompleteNotify", "");
            assertResult(0, recorded);
            assertTrue(recorded, recorded.matches(".*\"filePath\":\"[^\"]+\\.amr\",\"voiceDuration\":1,\"ext1\":\"e1\".*"));
            assertTrue(await("onUploadVoiceResp", "\"ext1\":\"e1\"").contains("\"voiceUrl\":\"\""));

            // Unity mode 1 is library mode 2: record and upload
            unity.startRecord(1, false, "e2");
            stopAfterSpeaking(unity);
            String uploaded = await("onUploadVoiceResp", "\"ext1\":\"e2\"");
            assertResult(0, uploaded);
            Matcher url = Pattern.compile("\"voiceUrl\":\"(http://127\\.0\\.0\\.1:" + port + "/[^\"]+)\"").matcher(uploaded);
            assertTrue(uploaded, url.find());

            unity.startPlayVoiceByUrl(url.group(1));
            assertResult(0, await("onPlayAudioCompleteNotify", ""));

            unity.startPlayVoice("");
            assertResult(10010, await("onPlayAudioCompleteNotify", ""));
        } finally {
            System.setOut(out);
        }
    }

    /** The player lets go of the button once the microphone has given 1.5 s. */
    private static void stopAfterSpeaking(ChatManageUnity3dExtension unity) throws InterruptedException {
        assertTrue("no 1.5 s of recording", spoken.tryAcquire(10, TimeUnit.SECONDS));
        unity.stopRecord();
        stopped.release();
    }

    private static void assertResult(int result, String line) {
        assertTrue(line, line.contains("{\"result\":" + result + ","));
    }

    /** Runs the main looper until Unity gets `method` with a message containing `part` (10 s at most). */
    private static String await(String method, String part) throws InterruptedException {
        String prefix = "UnitySendMessage Game." + method + " ";
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (unityLines) {
                for (int i = 0; i < unityLines.size(); i++) {
                    String line = unityLines.get(i);
                    if (line.startsWith(prefix) && line.contains(part)) {
                        unityLines.remove(i);
                        return line.substring(prefix.length());
                    }
                }
            }
            Thread.sleep(10);
        }
        fail("no " + method + " with " + part + " in " + unityLines);
        return null;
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
