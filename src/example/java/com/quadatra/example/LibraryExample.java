package com.quadatra.example;

import android.Manifest;
import android.media.MediaFormat;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.norletix.audio.music.MusicPlayer;
import com.norletix.audio.music.MusicPlayerImpl;
import com.norletix.audio.music.MusicPlayerTaskImpl;
import com.quadatra.speech.recognition.SpeechRecognitionLib;
import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecognitionResult;
import com.quadatra.speech.recognition.model.RecongnitionParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The audio and speech libraries' own start. Lines call the two file players (`Music.start`,
 * `Task.pause`, `Task.seekTo 2000000`, ...) after `Lib.media file.wav` and `Music.setDataSource file.wav`;
 * `Lib.playTask` starts the task player, and gender recognition
 * (`Lib.gender 0 -` from the microphone, `Lib.gender 1 file.wav`, `Lib.gender 2 http://...`).
 * Run: mvn -q -Pexample test -Dexample=LibraryExample -Dmic=voice.wav -Dspeaker=out.wav
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Devices.PacedAudioTrack.class, Devices.RawMediaExtractor.class})
public class LibraryExample {
    private final MusicPlayerTaskImpl task = new MusicPlayerTaskImpl();

    @Test
    public void run() throws Exception {
        CommonLib.getInstance().setContext(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Devices.feedMicrophone(System.getProperty("mic"));
        Devices.recordSpeaker(System.getProperty("speaker"));
        SpeechRecognitionLib.getInstance().init(RuntimeEnvironment.getApplication(), null);
        MusicPlayerImpl music = new MusicPlayerImpl();
        listen("music", music);
        listen("task", task);
        try {
            new LineHost().add("Lib", this).add("Music", music).add("Task", task).run();
        } finally {
            SpeechRecognitionLib.getInstance().release();
            Devices.close();
        }
    }

    private static void listen(final String name, MusicPlayer player) {
        player.setStatusListener((status, info) -> System.out.println(name + " status " + status + " " + info));
        player.setPlayProgressCallback((duration, played, remain) ->
                System.out.println(name + " progress " + played / 1000 + "/" + duration / 1000 + " ms"));
    }

    /**
     * Registers a WAV file with the device's media framework (the extractor hands out its 16-bit
     * PCM as one raw audio track, the decoder passes it through), and gives it to both players.
     */
    public void media(String path) throws IOException {
        Devices.Wav wav = Devices.Wav.read(new File(path));
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.rate, 1);
        format.setLong(MediaFormat.KEY_DURATION, wav.samples.length * 1000000L / wav.rate);
        ByteBuffer pcm = ByteBuffer.allocate(wav.samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(wav.samples);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm.array());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /** Starts the task player: it plays on its own thread, as a BaseTask runs. */
    public void playTask() {
        task.start();
        new Thread(task, "music-task").start();
    }

    /** Gender recognition of type 0 (microphone), 1 (file) or 2 (URL). */
    public void gender(int type, String path) {
        RecongnitionParam param = new RecongnitionParam();
        param.setRecognitionType(type);
        param.setFilePath(path);
        param.setExt("example");
        SpeechRecognitionLib.getInstance().startGenderRecongnition(param, new RecognitionCallback() {
            @Override
            public <Result extends RecognitionResult> void onResult(Result result) {
                System.out.println("gender result " + DataJsonTranslation.objectToJson(result));
            }

            @Override
            public void onError(RecognitionError error) {
                System.out.println("gender error " + DataJsonTranslation.objectToJson(error));
            }
        });
    }

    public void stopGender() {
        SpeechRecognitionLib.getInstance().stopGenderRecongnition();
    }
}
