/*
 * Exercises the voice play and record services under Robolectric, with a simulated microphone that
 * yields a 440 Hz sine wave paced to real time. The callbacks from recordCallback and playCallback
 * append tokens to the shared events buffer and also fill in finished and recordedMs. Each test
 * starts an operation and then polls with idleUntil, which sleeps and drains the main looper so
 * that queued callbacks can run. The recording tests call initCodec before they create a recorder.
 * The recognition test points the configuration at an embedded HTTP server through the file.port
 * property.
 */
package com.quadatra.voice.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cloud.audio.CloudCodecJni;
import com.norletix.audio.base.AudioRecordFileTaskImpl;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.codec.CodecManager;
import com.quadatra.stubs.StubServerConfig;
import com.quadatra.voice.lib.config.ConfigManager;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoiceFileTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds tokens such as "start;", "volume;" and "error N;". Consecutive volume callbacks add
     * only one token. The assertions check either the whole string or its end.
     */
    private final StringBuilder events = new StringBuilder();
    /**
     * Set by the record onFinish callback. It stays null if the recording never finishes.
     */
    private VoiceFileInfo finished;
    /**
     * The latest time passed to the record onVolume callback. The recognition test waits on this
     * value before it stops recording.
     */
    private int recordedMs;

    @Test
    public void playingANonAmrFileFails() throws Exception {
        // The file has an .amr name but WAV-style content, so the extension alone is not enough to
        // play it. Because the assertion compares the whole string, no start or volume token may
        // come before the error.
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
        // Sets the shared codec singleton to 8000 Hz before any recorder uses it. This state lasts
        // for the rest of the JVM.
        initCodec(8000);
        feedMicrophone();
        RecordServiceImpl recorder = new RecordServiceImpl();
        File file = new File(folder.getRoot(), "short.amr");
        recorder.startVoiceRecord(RecordParam.create().setMode(1).setFilePath(file.getPath()).builder(), recordCallback());
        // Stops after about 300 ms. The test expects the take to end with error 10007, with the
        // file removed and the recorder idle.
        Thread.sleep(300);
        recorder.stopVoiceRecord();
        waitFor("error");
        // Uses endsWith because start and volume tokens may come first. The message shows the full
        // event string if the check fails.
        assertTrue(events.toString(), events.toString().endsWith("error 10007;"));
        assertTrue(!file.exists() && !recorder.isRecording());
    }

    /** Mode 3 sends the recording to the speech-discern URL in the param's language and finishes with its text. */
    @Test
    public void recognitionRequestCarriesItsLanguage() throws Exception {
        AtomicReference<String> query = new AtomicReference<>();
        // Port 0 lets the operating system pick a free port. That port is read back for file.port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/speechDiscern", exchange -> {
            exchange.getRequestBody().readAllBytes();
            query.set(exchange.getRequestURI().getRawQuery());
            // Sends a reply with result 0 and text "hello". That text is expected to come back
            // through onFinish.
            byte[] answer = "{\"result\":0,\"msg\":\"ok\",\"url\":\"http://127.0.0.1/v.amr\",\"text\":\"hello\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // StubServerConfig reads file.port on every URL request, so setting it before recording
        // starts is enough.
        System.setProperty("file.port", String.valueOf(server.getAddress().getPort()));
        ConfigManager.getInstance().setDelegate(new StubServerConfig());
        initCodec(8000);
        feedMicrophone();
        RecordServiceImpl recorder = new RecordServiceImpl();
        File file = new File(folder.getRoot(), "speech.amr");
        recorder.startVoiceRecord(RecordParam.create().setMode(VoiceConstant.RECORD_MODE_UPLOAD_DISCERN).setFilePath(file.getPath())
                .setLanguage(VoiceConstant.EVoiceRecognitionLanguageEnglish).builder(), recordCallback());
        // Keeps recording until onVolume has reported at least 1200, or until about 10 s have
        // passed.
        idleUntil(() -> recordedMs >= 1200, 10000);
        recorder.stopVoiceRecord();
        waitFor("finish");
        // Stops the server before the assertions, so a failed check does not leave it listening.
        server.stop(0);
        assertNotNull(events.toString(), finished);
        assertEquals("hello", finished.getText());
        // The raw query carries the file name and the English language setting, which is sent as
        // 2.
        assertEquals("fileName=speech.amr&language=2", query.get());
    }

    /** The recorder with no transform set hands on each 160-sample read, past the second. */
    @Test
    public void recorderWithoutTransformKeepsReading() throws Exception {
        feedMicrophone();
        AudioRecordFileTaskImpl task = new AudioRecordFileTaskImpl();
        AudioParam param = new AudioParam();
        // With 160 frames per buffer, each read takes 160 samples from the sine source.
        param.framesPerBuffer = AudioParam.FRAMES_PER_BUFFER_160;
        task.setAudioParam(param);
        task.setFilePath(new File(folder.getRoot(), "raw.amr").getPath());
        AtomicInteger reads = new AtomicInteger();
        task.setAudioDataCallback((format, data, level) -> reads.incrementAndGet());
        // The task runs on its own thread because each of its reads blocks for the paced duration.
        Thread thread = new Thread(task);
        thread.start();
        // Stops waiting after five reads, or as soon as the thread dies early, whichever comes
        // first.
        idleUntil(() -> reads.get() >= 5 || !thread.isAlive(), 5000);
        // Clearing the run flag ends the read loop. The join is bounded so a stuck task cannot
        // hang the test.
        task.setRunFlag(false);
        thread.join(5000);
        assertTrue("reads " + reads, reads.get() >= 5);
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
                    // Amplitude 8000 out of 32767. For example, at 8000 Hz, position 5 gives
                    // 8000·sin(2π·440·5/8000) = 8000·sin(1.728) ≈ 7901.
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * position / record.getSampleRate()));
                }
                try {
                    // Sleeps for as long as the samples would take to capture, so reads follow
                    // real time. For example, 160 samples at 8000 Hz sleep 20 ms.
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see that it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private void waitFor(String event) throws InterruptedException {
        // Matches on a substring, so "error" finds "error 10012;".
        idleUntil(() -> events.indexOf(event) >= 0, 10000);
    }

    /** Runs the main looper until done, at most about timeoutMs. */
    private static void idleUntil(BooleanSupplier done, int timeoutMs) throws InterruptedException {
        // Runs timeoutMs/10 iterations, each with a 10 ms sleep. When the loop runs out it returns
        // quietly, and the caller's assertions then report the failure.
        for (int i = 0; i < timeoutMs / 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs the tasks queued on the main looper, which lets callbacks the services posted
            // there reach events.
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
                // Assigned before the token is appended, so by the time "finish" appears, finished
                // is already set.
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
