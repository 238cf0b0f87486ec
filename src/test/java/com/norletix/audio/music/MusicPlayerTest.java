package com.norletix.audio.music;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.lib.commonlib.CommonLib;
import com.quadatra.example.Devices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import static com.norletix.audio.music.PlayStatusListener.STATUS_FINISH;
import static com.norletix.audio.music.PlayStatusListener.STATUS_START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two file players on a 2 s WAV, decoded by the device stand-in's media framework and played
 * in real time to its speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Devices.PacedAudioTrack.class, Devices.RawMediaExtractor.class})
public class MusicPlayerTest {
    private static final long SECOND = 1000000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // both written on the main thread, by the players' callbacks
    private final List<Integer> statuses = new ArrayList<>();
    private long played = -1;

    @Test
    public void playerPlaysPausesSeeksAndStops() throws Exception {
        MusicPlayerImpl player = new MusicPlayerImpl();
        play(player, () -> {
            player.start();
            return ReflectionHelpers.getField(player, "playThread");
        });
    }

    @Test
    public void taskPlayerPlaysPausesSeeksAndStops() throws Exception {
        CommonLib.getInstance().setContext(RuntimeEnvironment.getApplication());
        MusicPlayerTaskImpl task = new MusicPlayerTaskImpl();
        // as the program starts it: a BaseTask on its own thread
        play(task, () -> {
            task.start();
            Thread thread = new Thread(task, "music-task");
            thread.start();
            return thread;
        });
    }

    /** Two paused task players: resuming one plays it on, and stopping the other ends its thread. */
    @Test
    public void pausedTaskPlayersResumeAndStopEachOnItsOwn() throws Exception {
        CommonLib.getInstance().setContext(RuntimeEnvironment.getApplication());
        String wav = wav();
        MusicPlayerTaskImpl stopped = new MusicPlayerTaskImpl();
        MusicPlayerTaskImpl resumed = new MusicPlayerTaskImpl();
        List<Thread> threads = new ArrayList<>();
        for (MusicPlayerTaskImpl task : List.of(stopped, resumed)) {
            task.setDataSource(wav);
            task.start();
            Thread thread = new Thread(task, "music-task");
            threads.add(thread);
            thread.start();
            await(() -> task.getPlayedDuration() > 0);
            task.pause();
            await(() -> thread.getState() == Thread.State.WAITING);
        }
        long paused = resumed.getPlayedDuration();
        resumed.resume();
        await(() -> resumed.getPlayedDuration() > paused);
        stopped.stop();
        threads.get(0).join(20000);
        assertFalse(threads.get(0).isAlive());
        resumed.stop();
        threads.get(1).join(20000);
    }

    /** A headset plugged in while playing over Bluetooth: stop restores the mode and ends SCO. */
    @Test
    public void taskPlayerRestoresTheAudioMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommonLib.getInstance().setContext(app);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setBluetoothA2dpOn(true);
        MusicPlayerTaskImpl task = new MusicPlayerTaskImpl();
        task.setDataSource(wav());
        task.start();
        Thread thread = new Thread(task, "music-task");
        thread.start();
        await(() -> task.getPlayedDuration() > 0);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        task.stop();
        thread.join(20000);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isBluetoothScoOn());
    }

    /**
     * Plays past 0.5 s, pauses, seeks back to 0.25 s, resumes and plays to the end; then a second
     * run is stopped early. start starts the player and returns its thread.
     */
    private void play(MusicPlayer player, Callable<Thread> start) throws Exception {
        player.setDataSource(wav());
        player.setStatusListener((status, info) -> statuses.add(status));
        player.setPlayProgressCallback((duration, playedUs, remainUs) -> played = playedUs);
        Thread thread = start.call();
        await(() -> played >= SECOND / 2);
        assertEquals(2 * SECOND, player.getDuration());

        // the player thread waits in pause and its position holds
        player.pause();
        await(() -> thread.getState() == Thread.State.WAITING);
        long paused = player.getPlayedDuration();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, played);
        assertEquals(paused, player.getPlayedDuration());

        player.seekTo(SECOND / 4);
        player.resume();
        await(() -> played != paused);
        assertTrue(played + " after " + paused, played < paused);
        await(() -> statuses.size() == 2);
        assertEquals(List.of(STATUS_START, STATUS_FINISH), statuses);
        assertTrue("played " + played, played > SECOND * 3 / 2);
        thread.join(20000);
        assertFalse(player.isPlay());

        // stop ends the next run early, with no finish status
        played = -1;
        Thread again = start.call();
        await(() -> played > 0);
        player.stop();
        again.join(20000);
        assertFalse(again.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(STATUS_START, STATUS_FINISH, STATUS_START), statuses);
        assertTrue("played " + played, played < SECOND);
    }

    /** 2 s of a 440 Hz tone, 16-bit mono at 16000 Hz. */
    private String wav() throws Exception {
        int samples = 32000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(Devices.Wav.header(samples * 2, 16000, 1));
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        File file = folder.newFile("tone.wav");
        Files.write(file.toPath(), wav.array());
        return file.getPath();
    }

    /** Runs the main looper until done, failing after 20 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
