package com.quadatra.voice.lib;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * A voice-like microphone for Robolectric's AudioRecord: 120 Hz and harmonics, modulated at 4 Hz.
 * At 1.5 s a read waits until the test has stopped the recording, so each recording holds 1.5 s.
 */
public final class SpokenMic {
    private final Semaphore spoken = new Semaphore(0);
    private final Semaphore stopped = new Semaphore(0);

    public SpokenMic() {
        // Robolectric asks for the source at every read: each AudioRecord keeps its own
        Map<AudioRecord, Source> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, Source::new));
    }

    /** The user lets go of the button (stop) once the microphone has given 1.5 s. */
    public void stopAfterSpeaking(Runnable stop) throws InterruptedException {
        assertTrue("no 1.5 s of recording", spoken.tryAcquire(10, TimeUnit.SECONDS));
        stop.run();
        stopped.release();
    }

    private class Source implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private long position;

        Source(AudioRecord record) {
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
