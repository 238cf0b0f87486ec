/*
 * Plays a recorded AMR file. startPlayVoice replaces the current PlayTask and queues it on a
 * single-thread executor, so a new task runs only after the previous one has returned. PlayTask
 * reads the whole file and picks the frame table and sample rate from its header. It then opens
 * the shared decoder handle and feeds each decoded 20 ms frame to an AudioTrack, posting onStart
 * and throttled onVolume to the main thread. onStop releases the track and decoder, clears current
 * if it still points at this task, and posts the stored onFinish or onError last.
 */
package com.quadatra.voice.lib.task;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.lib.commonlib.task.BaseTask;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.utils.AudioDataUtils;
import com.quadatra.voice.lib.contants.ErrorCode;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.VoicePlayService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays an AMR file as the recorder writes it: the header tells AMR-NB (8000 Hz) from AMR-WB
 * (16000 Hz), each frame is decoded through the codec layer and played on an AudioTrack. Every
 * callback runs on the main thread. A new playback stops the current one.
 */
public class PlayServiceImpl implements VoicePlayService {

    // onVolume comes at most this often
    private static final int VOLUME_INTERVAL_MS = 100;
    // the codec handle of the player's decoder
    private static final String CODEC_USER_ID = "voice_file_play";
    // bytes of a stored frame by its frame type (TOC byte included); 0 for types a file cannot hold
    private static final int[] NB_FRAME_BYTES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 0, 0, 0, 0, 0, 0, 1};
    /**
     * Indexed like NB_FRAME_BYTES by bits 3 to 6 of a frame's first byte: 0x44 shifts to 8 and
     * gives 61 bytes here, while 0x3C shifts to 7 and gives 32 bytes in the NB table.
     */
    private static final int[] WB_FRAME_BYTES = {18, 24, 33, 37, 41, 47, 51, 59, 61, 6, 0, 0, 0, 0, 1, 1};

    /**
     * Single thread, so the execute of two queued tasks never runs at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written under this object's lock by startPlayVoice and cleared by a task's onStop only while
     * it still refers to that task; volatile so stopPlayVoice and isPlaying read it without the
     * lock.
     */
    private volatile PlayTask current;

    @Override
    public synchronized void startPlayVoice(String voicePath, PlayCallback callback) {
        // Only raises the old task's stopFlag; the old task leaves its loop at the next frame and
        // still posts its own ending.
        stopPlayVoice();
        current = new PlayTask(voicePath, callback);
        executor.submit(current);
    }

    @Override
    public void stopPlayVoice() {
        // Read once into a local so that an onStop clearing the field between the check and the
        // write cannot cause a null dereference.
        PlayTask task = current;
        if (task != null) {
            // A stop during the decode loop still ends with onFinish, because play() then skips
            // the drain sleep and sets the finish ending.
            task.stopFlag = true;
        }
    }

    @Override
    public boolean isPlaying() {
        // Stays true past the last frame, through the drain sleep, until onStop clears current.
        return current != null;
    }

    private class PlayTask extends BaseTask {
        private final String voicePath;
        private final PlayCallback callback;
        /**
         * Written by stopPlayVoice from other threads and read on each pass of the decode loop.
         */
        private volatile boolean stopFlag = false;
        private AudioTrack audioTrack;
        /**
         * Lets onStop close the decoder only when play() passed the header and rate checks and
         * actually opened it.
         */
        private boolean decoderOpen = false;
        // onFinish or onError, posted once the task has let go of everything
        private Runnable ending;

        PlayTask(String voicePath, PlayCallback callback) {
            this.voicePath = voicePath;
            this.callback = callback;
        }

        @Override
        protected void execute() {
            try {
                play();
            } catch (Exception e) {
                // Any IOException such as a missing file, an InterruptedException from the drain
                // sleep or a runtime failure ends here as onError.
                MLog.e("play error : " + voicePath, e);
                endWithError("play error : " + e.getMessage());
            }
        }

        private void play() throws IOException, InterruptedException {
            // The whole file is held in memory; an empty or short file fails both header checks
            // below and ends with an error.
            byte[] data = readFile(voicePath);
            int sampleRate;
            int[] frameBytes;
            int pos;
            // pos starts just after the header, at the first byte of the first frame.
            if (startsWith(data, AudioConstants.AMR_HEAD_WB)) {
                sampleRate = AudioConstants.SAMPLE_SIZE_16000;
                frameBytes = WB_FRAME_BYTES;
                pos = AudioConstants.AMR_HEAD_WB.length;
            } else if (startsWith(data, AudioConstants.AMR_HEAD)) {
                sampleRate = AudioConstants.SAMPLE_SIZE_8000;
                frameBytes = NB_FRAME_BYTES;
                pos = AudioConstants.AMR_HEAD.length;
            } else {
                endWithError("not an amr file : " + voicePath);
                return;
            }
            // the codec decodes AMR-NB or AMR-WB by its own sample rate
            if (sampleRate != CodecManager.getInstance().getCodecParam().sampleSizeInHz) {
                // The decoder is not open yet on this path, so decoderOpen stays false and onStop
                // skips closing it.
                endWithError("file sample rate " + sampleRate + " does not match the codec's");
                return;
            }
            // The handle name is a constant, so every task opens and closes the same decoder
            // handle.
            CodecManager.getInstance().openDecodeHandler(CODEC_USER_ID, AudioParam.AUDIO_FORMAT_AMR);
            decoderOpen = true;

            AudioParam audioParam = new AudioParam();
            // A multiple of the platform minimum; the same size also sets the drain sleep after
            // the loop.
            int bufferSize = audioParam.bufferSizeFactor
                    * AudioTrack.getMinBufferSize(sampleRate, audioParam.channelConfigPlay, audioParam.audioFormat);
            audioTrack = new AudioTrack(audioParam.streamType, sampleRate, audioParam.channelConfigPlay,
                    audioParam.audioFormat, bufferSize, audioParam.mode);
            audioTrack.play();
            // onStart is posted only once the track is playing, after every header and rate check
            // has passed.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onStart();
                    }
                }
            });

            // One 20 ms frame: 160 samples at 8000 Hz or 320 at 16000 Hz, and pcmBytes holds the
            // same samples at two bytes each.
            short[] pcm = new short[sampleRate / 50];
            byte[] pcmBytes = new byte[pcm.length * 2];
            long played = 0;
            // Starting at minus the interval makes the first frame report at once (20 - (-100) =
            // 120, which is at least 100); the next report comes at 120 ms, five 20 ms frames
            // later.
            long lastVolumeMs = -VOLUME_INTERVAL_MS;
            while (!stopFlag && pos < data.length) {
                // The shift sign-extends a negative byte, but the mask keeps the index in 0..15,
                // so the 16-entry tables are never overrun.
                int size = frameBytes[(data[pos] >> 3) & 0x0F];
                // Size 0 rejects frame types the table cannot hold; the length check rejects a
                // truncated last frame instead of reading past the array.
                if (size == 0 || pos + size > data.length) {
                    endWithError("bad amr frame at " + pos);
                    return;
                }
                // The copy passes exactly one frame including its first byte; the result is the
                // number of samples written into pcm.
                int samples = CodecManager.getInstance().decode(CODEC_USER_ID, Arrays.copyOfRange(data, pos, pos + size), pcm);
                if (samples <= 0) {
                    endWithError("decode error " + samples + " at " + pos);
                    return;
                }
                // pos moves only after a good decode, so an error message names the offset of the
                // frame that failed.
                pos += size;
                // 16-bit little-endian bytes, as the track takes PCM_16BIT
                for (int i = 0; i < samples; i++) {
                    pcmBytes[2 * i] = (byte) pcm[i];
                    pcmBytes[2 * i + 1] = (byte) (pcm[i] >> 8);
                }
                audioTrack.write(pcmBytes, 0, samples * 2);
                played += samples;
                // Position from the samples written so far: 8000 samples at 8000 Hz give 1000 ms,
                // and long arithmetic keeps played * 1000 from overflowing.
                final long timeMs = played * 1000 / sampleRate;
                if (timeMs - lastVolumeMs >= VOLUME_INTERVAL_MS) {
                    lastVolumeMs = timeMs;
                    // The level is taken over the whole pcm buffer of the latest frame.
                    final float volume = AudioDataUtils.computeLevel(pcm);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onVolume((int) timeMs, volume);
                            }
                        }
                    });
                }
            }
            // Skipped after a stop so stopping does not wait for the tail; otherwise a 6400-byte
            // buffer at 16000 Hz waits 6400 * 1000 / 32000 = 200 ms, counting two bytes per
            // sample.
            if (!stopFlag) {
                // let the track play out what it still holds
                Thread.sleep(bufferSize * 1000L / (2L * sampleRate));
            }
            // Reached only when the loop ends normally or by a stop; every error path above
            // returns with its own ending.
            ending = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFinish();
                    }
                }
            };
        }

        @Override
        protected void onStop() {
            // Null when play() failed before the track was created.
            if (audioTrack != null) {
                try {
                    // stop() can throw IllegalStateException on a track that never initialised; it
                    // is logged and release still runs.
                    audioTrack.stop();
                } catch (IllegalStateException e) {
                    MLog.e("audio track stop error", e);
                }
                audioTrack.release();
                audioTrack = null;
            }
            if (decoderOpen) {
                CodecManager.getInstance().closeDecodeHandler(CODEC_USER_ID);
            }
            // Same lock as startPlayVoice, so a newer task already stored in current is never
            // cleared by an older one.
            synchronized (PlayServiceImpl.this) {
                if (current == this) {
                    current = null;
                }
            }
            // Posted only after the track and decoder handle are released, so the callback runs
            // once they are free.
            if (ending != null) {
                mainHandler.post(ending);
            }
        }

        /**
         * Only records the error; each caller returns right after so no later step replaces the
         * ending.
         */
        private void endWithError(final String msg) {
            MLog.e("play error : " + msg);
            ending = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(ErrorCode.RtvRespResultType_VoicePlayError, msg);
                    }
                }
            };
        }
    }

    private static byte[] readFile(String path) throws IOException {
        // A missing file throws FileNotFoundException here, and execute turns it into onError.
        FileInputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static boolean startsWith(byte[] data, byte[] head) {
        // The length check comes first so that copyOf never has to pad a short array before the
        // comparison.
        return data.length >= head.length && Arrays.equals(Arrays.copyOf(data, head.length), head);
    }
}
