/*
 * A Robolectric test that sets up the shared context, the microphone and speaker files and the
 * speech library, then hands each standard-input line to LineHost. LineHost calls the named method
 * on this object ("Lib"), on the music player or on the task player. Both players print their
 * status and progress through listen. The speech library and the devices are released in the
 * finally block, even when a line run throws.
 */
package com.quadatra.example;

import android.Manifest;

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


import static org.robolectric.Shadows.shadowOf;

/**
 * The audio and speech libraries' own start. Lines call the two file players (`Music.start`,
 * `Task.pause`, `Task.seekTo 2000000`, ...) after `Music.setDataSource file.wav`;
 * `Lib.playTask` starts the task player, and gender recognition
 * (`Lib.gender 0 -` from the microphone, `Lib.gender 1 file.wav`, `Lib.gender 2 http://...`).
 * Run: mvn -q -Pexample test -Dexample=LibraryExample -Dmic=voice.wav -Dspeaker=out.wav
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Devices.PacedAudioTrack.class, Devices.RawMediaExtractor.class})
public class LibraryExample {
    // A field rather than a local, so that playTask and the "Task" line target act on the same
    // player instance.
    private final MusicPlayerTaskImpl task = new MusicPlayerTaskImpl();

    @Test
    public void run() throws Exception {
        CommonLib.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Grants RECORD_AUDIO on the shadowed application before the speech library is
        // initialised.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone input comes from -Dmic and the speaker output goes to -Dspeaker, read as
        // system properties.
        Devices.feedMicrophone(System.getProperty("mic"));
        Devices.recordSpeaker(System.getProperty("speaker"));
        SpeechRecognitionLib.getInstance().init(RuntimeEnvironment.getApplication(), null);
        MusicPlayerImpl music = new MusicPlayerImpl();
        listen("music", music);
        listen("task", task);
        try {
            // "Lib" is added first, so a line without a "Target." prefix calls a method on this
            // object; run returns at the end of the input.
            new LineHost().add("Lib", this).add("Music", music).add("Task", task).run();
        } finally {
            SpeechRecognitionLib.getInstance().release();
            Devices.close();
        }
    }

    private static void listen(final String name, MusicPlayer player) {
        // Each lambda captures name, so lines from the two players can be told apart in the shared
        // output.
        player.setStatusListener((status, info) -> System.out.println(name + " status " + status + " " + info));
        // Both values are integer-divided by 1000, so played 2000000 and duration 5500000 print
        // "2000/5500 ms".
        player.setPlayProgressCallback((duration, played, remain) ->
                System.out.println(name + " progress " + played / 1000 + "/" + duration / 1000 + " ms"));
    }

    /** Starts the task player: it plays on its own thread, as a BaseTask runs. */
    public void playTask() {
        // start is called on the line-handling thread before the new thread runs the task; each
        // playTask call starts one more thread on the same task object.
        task.start();
        new Thread(task, "music-task").start();
    }

    /** Gender recognition of type 0 (microphone), 1 (file) or 2 (URL). */
    public void gender(int type, String path) {
        // A "-" path arrives here as an empty string, as in "Lib.gender 0 -" for the microphone.
        RecongnitionParam param = new RecongnitionParam();
        param.setRecognitionType(type);
        param.setFilePath(path);
        param.setExt("example");
        // Both results and errors are printed as JSON.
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

    // Reached by a "stopGender" line and ends the recognition started by gender.
    public void stopGender() {
        SpeechRecognitionLib.getInstance().stopGenderRecongnition();
    }
}
