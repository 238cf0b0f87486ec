package com.quadatra.example;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the device under Robolectric, used by the starts and the tests: the microphone is
 * fed, in real time, from a WAV file (16-bit PCM), what the SDK writes to its AudioTracks is
 * written to a WAV file, and Android's media framework decodes WAV files and AMR recordings
 * (through Debian's sox).
 */
public final class Devices {
    private static final Set<String> registered = Collections.synchronizedSet(new HashSet<>());
    private static RandomAccessFile speaker;
    private static int speakerRate;
    private static int speakerChannels;

    private Devices() {
    }

    /** Feeds every AudioRecord from the WAV at path (silence once it ends); nothing when path is empty. */
    public static void feedMicrophone(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            return;
        }
        final Wav wav = Wav.read(new File(path));
        // Robolectric asks for the source at every read: each AudioRecord keeps its own.
        final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> source(wav, r)));
    }

    private static ShadowAudioRecord.AudioRecordSource source(final Wav wav, final AudioRecord record) {
        return new ShadowAudioRecord.AudioRecordSource() {
            final short[] pcm = wav.resample(record.getSampleRate());
            int position;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = position < pcm.length ? pcm[position] : 0;
                    position++;
                }
                pace(size, record.getSampleRate());
                return size;
            }

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                short[] samples = new short[size / 2];
                readInShortArray(samples, 0, samples.length, isBlocking);
                ByteBuffer.wrap(buffer, offset, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
                return size;
            }
        };
    }

    private static void pace(int samples, int rate) {
        try {
            Thread.sleep(Math.max(1, samples * 1000L / Math.max(rate, 1)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Writes what any AudioTrack plays into a WAV at path; nothing when path is empty. */
    public static void recordSpeaker(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            return;
        }
        speaker = new RandomAccessFile(path, "rw");
        speaker.setLength(0);
        speaker.write(new byte[44]);
        ShadowAudioTrack.addAudioDataListener(Devices::onPlayed);
    }

    private static synchronized void onPlayed(AudioTrack track, byte[] data, AudioFormat format) {
        try {
            if (speakerRate == 0) {
                speakerRate = format.getSampleRate();
                speakerChannels = format.getChannelCount();
            }
            speaker.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers audio with the device's media framework: the extractor hands out its 16-bit PCM
     * as one raw mono track, and the decoder passes it through.
     */
    private static void registerMedia(String path, Wav wav) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.rate, 1);
        format.setLong(MediaFormat.KEY_DURATION, wav.samples.length * 1000000L / wav.rate);
        ByteBuffer pcm = ByteBuffer.allocate(wav.samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(wav.samples);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm.array());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /** Finishes the speaker WAV's header. */
    public static synchronized void close() throws IOException {
        if (speaker == null) {
            return;
        }
        int dataLength = (int) speaker.length() - 44;
        speaker.seek(0);
        speaker.write(Wav.header(dataLength, Math.max(speakerRate, 8000), Math.max(speakerChannels, 1)));
        speaker.close();
        speaker = null;
        System.out.println("speaker: " + dataLength + " bytes of PCM written");
    }

    /**
     * The speaker of the device stand-in: a write blocks for as long as its samples take to play,
     * as on a device, and samples written as shorts reach the listeners too.
     */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;

        @Implementation
        @Override
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean isBlocking) {
            int written = super.native_write_byte(data, offset, size, format, isBlocking);
            pace(written / 2 / Math.max(track.getChannelCount(), 1), track.getSampleRate());
            return written;
        }

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
            ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(data, offset, size);
            return native_write_byte(bytes.array(), 0, size * 2, format, isBlocking) / 2;
        }
    }

    /**
     * The media framework's extractor: it hands out WAV and AMR files as raw 16-bit mono tracks,
     * and also tells each sample's time and seeks, which Robolectric's own leaves out.
     */
    @Implements(MediaExtractor.class)
    public static class RawMediaExtractor extends ShadowMediaExtractor {

        /**
         * A WAV file, or an AMR file as the recorder writes it (decoded by Debian's sox), is
         * registered on first use.
         */
        @Implementation
        @Override
        protected void setDataSource(String path) {
            byte[] head = new byte[9];
            try (FileInputStream in = new FileInputStream(path)) {
                in.read(head);
                String magic = new String(head, StandardCharsets.US_ASCII);
                if (magic.startsWith("RIFF") && registered.add(path)) {
                    registerMedia(path, Wav.read(new File(path)));
                } else if (magic.startsWith("#!AMR") && registered.add(path)) {
                    Process sox = new ProcessBuilder("sox", path, "-t", "raw", "-e", "signed", "-b", "16",
                            "-c", "1", "-L", "-").start();
                    byte[] pcm = sox.getInputStream().readAllBytes();
                    short[] samples = new short[pcm.length / 2];
                    ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                    registerMedia(path, new Wav(samples, magic.startsWith("#!AMR-WB") ? 16000 : 8000));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            super.setDataSource(path);
        }

        @Implementation
        protected long getSampleTime() {
            int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
            int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            return positions[track] / 2 * 1000000L / getTrackFormat(track).getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
            int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            positions[track] = (int) (timeUs * getTrackFormat(track).getInteger(MediaFormat.KEY_SAMPLE_RATE) / 1000000L) * 2;
        }
    }

    /** A 16-bit PCM WAV file, mixed down to mono. */
    public static final class Wav {
        public final short[] samples;
        public final int rate;

        Wav(short[] samples, int rate) {
            this.samples = samples;
            this.rate = rate;
        }

        public static Wav read(File file) throws IOException {
            ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            int rate = 16000;
            int channels = 1;
            in.position(12);
            while (in.remaining() >= 8) {
                int id = in.getInt();
                int length = in.getInt();
                if (id == 0x20746d66) { // "fmt "
                    channels = in.getShort(in.position() + 2);
                    rate = in.getInt(in.position() + 4);
                } else if (id == 0x61746164) { // "data"
                    int frames = Math.min(length, in.remaining()) / 2 / channels;
                    short[] samples = new short[frames];
                    for (int i = 0; i < frames; i++) {
                        int sum = 0;
                        for (int c = 0; c < channels; c++) {
                            sum += in.getShort();
                        }
                        samples[i] = (short) (sum / channels);
                    }
                    return new Wav(samples, rate);
                }
                in.position(in.position() + length + (length & 1));
            }
            throw new IOException("no PCM data in " + file);
        }

        /** The samples at another rate, by linear interpolation. */
        public short[] resample(int target) {
            if (target == rate || target <= 0) {
                return samples;
            }
            short[] out = new short[(int) ((long) samples.length * target / rate)];
            for (int i = 0; i < out.length; i++) {
                double at = (double) i * rate / target;
                int j = (int) at;
                int next = Math.min(j + 1, samples.length - 1);
                out[i] = (short) (samples[j] + (samples[next] - samples[j]) * (at - j));
            }
            return out;
        }

        public static byte[] header(int dataLength, int rate, int channels) {
            ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0x46464952).putInt(36 + dataLength).putInt(0x45564157); // RIFF, WAVE
            b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels);
            b.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
            b.putInt(0x61746164).putInt(dataLength);
            return b.array();
        }
    }
}
