/*
 * Runs SpeechRecognitionLib's gender recognition through its three inputs. The microphone path
 * uses ShadowAudioRecord, the file path uses Robolectric's extractor and codec shadows, and the
 * URL path downloads from a local HTTP server. The tests also cover each refusal case. Every test
 * starts recognition with a callback that keeps the last result or error, then await pumps the
 * main looper until one of them arrives. setUp initialises the library, and tearDown clears busy
 * and stops recognition so the next test can start.
 */
package com.quadatra.speech.recognition;

import android.Manifest;
import android.app.Application;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;

import com.quadatra.example.Devices;
import com.quadatra.speech.recognition.constants.RecognitionConstants;
import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.model.GenderRecognitionResult;
import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecognitionResult;
import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.quadatra.voice.lib.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gender recognition through SpeechRecognitionLib with the native stand-in libgender.so: a harmonic
 * voice at 110 Hz is male, at 220 Hz female (model threshold 165 Hz). The device stand-in's extractor
 * decodes a downloaded WAV.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Devices.RawMediaExtractor.class, SpeechRecognitionLibTest.BusyMediaCodec.class})
public class SpeechRecognitionLibTest {

    /** A decoder that, while busy is set, has no free input buffer at every other request. */
    @Implements(MediaCodec.class)
    public static class BusyMediaCodec extends ShadowMediaCodec {
        /**
         * busy is static so a test can set it without a reference to the shadow instance
         * Robolectric creates.
         */
        static boolean busy;
        private int requests;

        @Implementation
        @Override
        protected int native_dequeueInputBuffer(long timeoutUs) {
            // While busy is set, requests 1, 3, 5 and so on return -1, MediaCodec's
            // INFO_TRY_AGAIN_LATER, so the decode loop must retry. Because of short-circuit
            // evaluation, requests only counts while busy is true.
            return busy && requests++ % 2 == 1 ? -1 : super.native_dequeueInputBuffer(timeoutUs);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SpeechRecognitionLib lib = SpeechRecognitionLib.getInstance();
    private RecognitionResult result;
    private RecognitionError error;

    private final RecognitionCallback callback = new RecognitionCallback() {
        @Override
        public <Result extends RecognitionResult> void onResult(Result recognitionResult) {
            result = recognitionResult;
        }

        @Override
        public void onError(RecognitionError recognitionError) {
            error = recognitionError;
        }
    };

    @Before
    public void setUp() {
        lib.init(app, null);
    }

    @After
    public void tearDown() {
        BusyMediaCodec.busy = false;
        // A recognition left running would make the next test's start fail with
        // ERROR_IS_RECOGNIZING.
        lib.stopGenderRecongnition();
    }

    /** Voice with harmonics 1..5 of f0 at rate; f0 0 gives silence. */
    private static short voice(long i, int rate, double f0) {
        // Harmonic h has amplitude 1/h. The peak stays under 6000 * (1 + 1/2 + 1/3 + 1/4 + 1/5),
        // about 13700, so the cast to short never wraps.
        double v = 0;
        for (int h = 1; h <= 5; h++) {
            v += Math.sin(2 * Math.PI * f0 * h * i / rate) / h;
        }
        return (short) (6000 * v);
    }

    private static RecongnitionParam param(int type, String path) {
        RecongnitionParam p = new RecongnitionParam();
        p.setRecognitionType(type);
        p.setFilePath(path);
        // The ext value comes back unchanged in both results and errors, as the assertions check.
        p.setExt("e1");
        return p;
    }

    private void await() throws InterruptedException {
        // The loop runs up to 1500 rounds of 20 ms, about 30 s, and stops early once either field
        // is set.
        for (int i = 0; i < 1500 && result == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The microphone gives f0 voice at 16000 Hz, 1 ms per read. */
    private void microphone(double f0) {
        // recordWithoutPermissionIsRefused skips this grant.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // n carries on across reads, so the waveform stays continuous from one buffer to the
            // next.
            long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = voice(n++, 16000, f0);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recording thread can still see the
                    // interrupt.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** A mono 44100 Hz file of mime and ms that the fake decoder passes through. */
    private String audioFile(double f0, String mime, int ms) throws IOException {
        // The mime's '/' becomes '.', so a 3000 ms audio/raw file is voice3000audio.raw, and each
        // length and mime gets its own path.
        String path = new File(app.getFilesDir(), "voice" + ms + mime.replace('/', '.')).getPath();
        int rate = 44100;
        // rate * ms / 1000 samples at 2 bytes each: 132300 samples for 3000 ms and 35280 for 800
        // ms.
        byte[] pcm = new byte[rate * ms / 1000 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = voice(i, rate, f0);
            // Low byte first, making the PCM 16-bit little-endian.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        MediaFormat format = MediaFormat.createAudioFormat(mime, rate, 1);
        format.setLong(MediaFormat.KEY_DURATION, ms * 1000L);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08})); // AAC-LC, 44100 Hz, mono
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
        // The decoder copies input straight to output, so the extractor's PCM reaches recognition
        // unchanged.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // FileRecognitionTask only checks that the file exists; the extractor holds the samples.
        new File(path).createNewFile();
        return path;
    }

    @Test
    public void recordsLowVoiceAsMale() throws Exception {
        microphone(110);
        lib.startGenderRecongnition(param(RecognitionConstants.RecognitionType_record, null), callback);
        await();
        assertNotNull("no result, error " + error, result);
        assertEquals(RecognitionConstants.GENDER_MAN, ((GenderRecognitionResult) result).getGender());
        assertEquals(0, result.getResult());
        assertEquals("e1", result.getExt());
    }

    @Test
    public void fileOfHighVoiceIsFemale() throws Exception {
        lib.startGenderRecongnition(param(RecognitionConstants.RecognitionType_file, audioFile(220, "audio/raw", 3000)), callback);
        await();
        assertNotNull("no result, error " + error, result);
        assertEquals(RecognitionConstants.GENDER_WOMAN, ((GenderRecognitionResult) result).getGender());
    }

    @Test
    public void fileWithoutVoiceEndsWithoutResult() throws Exception {
        // f0 of 0 makes every sample zero, and with no voice the task reports
        // ERROR_UNKOWN_ERROR_TYPE.
        lib.startGenderRecongnition(param(RecognitionConstants.RecognitionType_file, audioFile(0, "audio/raw", 3000)), callback);
        await();
        assertNotNull("no error, result " + result, error);
        assertEquals(RecognitionConstants.ERROR_UNKOWN_ERROR_TYPE, error.getErrorCode());
    }

    @Test
    public void fileIsDecodedWhenInputBuffersAreBusy() throws Exception {
        // busy is set before start, so it covers the decoder from its first input request.
        BusyMediaCodec.busy = true;
        lib.startGenderRecongnition(param(RecognitionConstants.RecognitionType_file, audioFile(110, "audio/raw", 3000)), callback);
        await();
        assertNotNull("no result, error " + error, result);
        assertEquals(RecognitionConstants.GENDER_MAN, ((GenderRecognitionResult) result).getGender());
    }

    @Test
    public void aacFileShorterThanOneSecondIsRefused() throws Exception {
        // The voice is the same as in the male file tests, and only the 800 ms length and the AAC
        // mime differ.
        lib.startGenderRecongnition(param(RecognitionConstants.RecognitionType_file, audioFile(110, "audio/mp4a-latm", 800)), callback);
        await();
        assertNotNull("no error, result " + result, error);
        assertTrue(error.getErrorInfo(), error.getErrorInfo().contains("less than 1s"));
    }

    @Test
    public void secondStartWhileRunningIsRefused() throws Exception {
        microphone(0);
        // The first start has no callback and keeps recording silence. The second must be refused
        // through its own callback, carrying its own ext.
        lib.startGenderRecongnition(param(RecognitionConstants.RecognitionType_record, null), null);
        lib.startGenderRecongnition(param(RecognitionConstants.RecognitionType_record, null), callback);
        await();
        assertEquals(RecognitionConstants.ERROR_IS_RECOGNIZING, error.getErrorCode());
        assertEquals("e1", error.getExt());
    }

    @Test
    public void emptyPathIsRefused() throws Exception {
        lib.startGenderRecongnition(param(RecognitionConstants.RecognitionType_file, ""), callback);
        await();
        assertEquals(RecognitionConstants.ERROR_FILE_NOT_EXIST, error.getErrorCode());
    }

    @Test
    public void unknownTypeIsRefused() throws Exception {
        // 7 is not one of the recognition type constants.
        lib.startGenderRecongnition(param(7, "x"), callback);
        await();
        assertEquals(RecognitionConstants.ERROR_UNKOWN_ERROR_TYPE, error.getErrorCode());
    }

    @Test
    public void downloadedLowVoiceIsMale() throws Exception {
        // 3 s of 110 Hz voice, 16-bit mono at 16000 Hz, in the stand-in FileServer's storage
        File dir = folder.newFolder("files");
        // 48000 samples are 3 s at 16000 Hz, giving 96000 data bytes after the 44-byte header.
        int samples = 48000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(Devices.Wav.header(samples * 2, 16000, 1));
        for (int i = 0; i < samples; i++) {
            wav.putShort(voice(i, 16000, 110));
        }
        Files.write(new File(dir, "low.wav").toPath(), wav.array());
        // startFileServer returns the port it listens on, and the test fetches the file under
        // /download/.
        int port = StandIns.startFileServer(dir);

        String url = "http://127.0.0.1:" + port + "/download/low.wav";
        lib.startGenderRecongnition(param(RecognitionConstants.RecognitionType_url, url), callback);
        await();
        assertNotNull("no result, error " + error, result);
        assertEquals(RecognitionConstants.GENDER_MAN, ((GenderRecognitionResult) result).getGender());
        assertEquals("e1", result.getExt());
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        // Nothing normally listens on port 1 on loopback, so the connection fails.
        lib.startGenderRecongnition(param(RecognitionConstants.RecognitionType_url, "http://127.0.0.1:1/v.wav"), callback);
        await();
        assertEquals(RecognitionConstants.ERROR_DOWNLOAD_FAIL, error.getErrorCode());
    }

    @Test
    public void downloadStoppedMidwayReportsNothing() throws Exception {
        // A plain ServerSocket lets the test decide the timing: stop is called only after the
        // download has connected, and then the 404 is sent.
        try (ServerSocket server = new ServerSocket(0)) {
            lib.startGenderRecongnition(param(RecognitionConstants.RecognitionType_url, "http://127.0.0.1:" + server.getLocalPort() + "/v.wav"), callback);
            try (Socket download = server.accept()) {
                lib.stopGenderRecongnition();
                download.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
                // The body has no length, so the task closes the connection only after it posted.
                download.getInputStream().readAllBytes();
            }
        }
        // Runs anything the task posted, so that a late error would be seen before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(error);
    }

    @Test
    public void recordWithoutPermissionIsRefused() throws Exception {
        // With no RECORD_AUDIO grant, recording must be refused.
        lib.startGenderRecongnition(param(RecognitionConstants.RecognitionType_record, null), callback);
        await();
        assertEquals(RecognitionConstants.ERROR_HAVE_NOT_RECORD_PERMISSION, error.getErrorCode());
    }
}
