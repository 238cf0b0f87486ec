/*
 * Plays a local audio file by decoding it with MediaExtractor and MediaCodec and streaming the PCM
 * to an AudioTrack on the calling thread. execute runs the whole run in order: initDecoder, then
 * initAudioTrack, then the decode loop, then the releases in a finally block. The loop also
 * honours seek requests, posts progress and status callbacks to the main looper, and hands each
 * decoded buffer to the data callback as mono shorts. onStart and onStop bracket a run with audio
 * routing: the current mode is recorded and routing is set, it is re-applied on headset changes,
 * and the recorded mode is restored at the end.
 */
package com.norletix.audio.music;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.AudioStatusReceiver;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.ShortAudioData;
import com.norletix.audio.utils.AudioDataUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

//用于本地音乐播放
public class MusicPlayerTaskImpl extends MusicPlayerTask {
    private AudioTrack mAudioTrack;

    private int mBufferSizeInBytes;

    /**
     * -1 means no audio track format has been read yet; initAudioTrack creates no track while it
     * stays -1.
     */
    private int mSampleRate = -1;
    private int channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;

    /**
     * Legacy per-index buffer arrays from getInputBuffers and getOutputBuffers; the output array
     * must be refetched on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] mOutputByteBuffers;
    private ByteBuffer[] mInputByteBuffers;
    private MediaCodec.BufferInfo mBufferInfo;

    private MediaExtractor mMediaExtractor;
    private MediaCodec mDecoder;

    /**
     * Scratch arrays reused across output buffers and reallocated only when a buffer's size
     * differs from the previous one.
     */
    private byte[] decodeBytePcm;
    private short[] pcmData;
    private short[] pcmDataChannel;
    private int pcmLen;

    /**
     * Created on the first decoded buffer and then reused; each later buffer only updates its
     * level, power, channel and rate.
     */
    private AudioData audioData;

    private AudioStatusReceiver audioStatusReceiver;

    /**
     * Bound to the main looper, so status and progress callbacks run on the UI thread, not the
     * decode thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Re-applies routing whenever the receiver reports a headset status change during a run.
     */
    private AudioStatusReceiver.StatusCallback statusCallback = new AudioStatusReceiver.StatusCallback() {
        @Override
        public void onStatus(int status) {
            MLog.i("wired head set status : " + status);
            proWiredHeadSet();
        }
    };

    /**
     * Microseconds, so each dequeue call waits at most 1 ms and the loop keeps checking playFlag
     * and seeks.
     */
    private static final int TIMEOUT_US = 1000;

    /**
     * MODE_INVALID marks that no mode has been recorded yet; revertMode sets it back so the next
     * run records afresh.
     */
    private int previousAudioMode = AudioManager.MODE_INVALID;
    /**
     * Set only when this class started SCO, so revertMode stops SCO only in that case.
     */
    private boolean bluetoothScoStarted;

    /**
     * Routes output for the current device state; its first call of a run records the mode
     * beforehand so revertMode can restore it. Runs at start and again on every headset status
     * change.
     */
    protected synchronized void proWiredHeadSet() {
        AudioManager audioManager = (AudioManager) CommonLib.getInstance().getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (previousAudioMode == AudioManager.MODE_INVALID) {
            previousAudioMode = audioManager.getMode();
        }
        MLog.i("previous audio mode : " + previousAudioMode);

        // With A2DP on, the mode becomes in-call and SCO is started; otherwise normal mode is
        // used, with the speaker on only when no wired headset is plugged in.
        if (audioManager.isBluetoothA2dpOn()) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            bluetoothScoStarted = true;
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
        }
        MLog.i("cur audio mode :" + audioManager.getMode());

        if (audioManager.isWiredHeadsetOn()) {
            MLog.i("耳机插拔状态： 插入");
        } else {
            MLog.i("耳机插拔状态： 拔出");
        }
    }

    /**
     * Restores the recorded mode and then clears the record; stopping SCO depends on
     * bluetoothScoStarted.
     */
    private synchronized void revertMode() {
        AudioManager audioManager = (AudioManager) CommonLib.getInstance().getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(previousAudioMode);
        previousAudioMode = AudioManager.MODE_INVALID;
        if (bluetoothScoStarted) {
            bluetoothScoStarted = false;
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }


    @Override
    protected void onStart() {
        // The receiver is created once and kept, but it is registered on every start and
        // unregistered in onStop.
        if (null == audioStatusReceiver) {
            audioStatusReceiver = new AudioStatusReceiver();
        }
        audioStatusReceiver.setStatusCallback(statusCallback);
        audioStatusReceiver.register(CommonLib.getInstance().getContext());

        // Routes right away instead of waiting for the first status change.
        proWiredHeadSet();
    }

    @Override
    protected void onStop() {
        if (null != audioStatusReceiver) {
            audioStatusReceiver.unRegister();
        }

        // Restores the mode recorded by the first proWiredHeadSet call, and stops SCO if that
        // started it.
        revertMode();
    }

    @Override
    protected void execute() {
        MLog.i("Music thread start");
        // A missing file ends the run at once with PLAY_ERROR; no decoder or track is created.
        if (!new File(filePath).exists()) {
            MLog.i(filePath + " : music file not found");
            playFlag = false;
            callbackStatus(PlayStatusListener.STATUS_PLAY_ERROR, filePath + " : music file not found");
        } else {
            // playListener is called directly on this thread, while playStatusListener gets the
            // same START through the main-thread handler.
            if (playListener != null)
                playListener.onStatus(PlayStatusListener.STATUS_START, "start play :" + filePath);
            callbackStatus(PlayStatusListener.STATUS_START, "start play :" + filePath);
            // Any exception from the three steps is reported as PLAY_ERROR with the file-not-found
            // text; the finally block releases the codec and track whether or not decoding
            // finished.
            try {
                initDecoder();
                initAudioTrack();
                decode();
            } catch (Exception e) {
                e.printStackTrace();
                MLog.e("music file not found : " + e);
                playFlag = false;
                callbackStatus(PlayStatusListener.STATUS_PLAY_ERROR, filePath + " : music file not found");
            } finally {
                MLog.i("music palyer impl finally");
                releaseMediaCodec();
                releaseAudioTrack();
            }
            // FINISH is reported only if playFlag was not cleared while decoding, so an external
            // stop or an error gets no FINISH.
            if (playFlag) {
                callbackStatus(PlayStatusListener.STATUS_FINISH, filePath + " : music play finish");
            }

            // Cleared in every case, so the task reads as stopped once execute returns.
            playFlag = false;
            MLog.i("Music thread finish");
        }
    }

    // 初始化解码器并start
    private void initDecoder() throws IOException {
        // Opens the file, picks track 0 if it is audio, configures a decoder for its MIME type,
        // reads the sample rate and duration, resets progress and starts the decoder.
        mMediaExtractor = new MediaExtractor();

        mMediaExtractor.setDataSource(filePath);

        final int numTracks = mMediaExtractor.getTrackCount();

        // only the first track is used
        if (0 < numTracks) {
            MediaFormat format = mMediaExtractor.getTrackFormat(0);
            String mime = format.getString(MediaFormat.KEY_MIME);

            if (mime.startsWith("audio")) {
                mMediaExtractor.selectTrack(0);
                mDecoder = MediaCodec.createDecoderByType(mime);

                // For AAC the decoder is configured with a format rebuilt by makeADTSData, whose
                // csd-0 is built from the LC profile, sample rate and channel count rather than
                // taken from the file.
                if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                    ByteBuffer csd = format.getByteBuffer("csd-0");
                    for (int j = 0; j < csd.capacity(); ++j) {
                        MLog.e("TAG", "csd : " + csd.array()[j]);
                    }

                    mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    final int channelCount_aac = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    format = makeADTSData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, mSampleRate, channelCount_aac);
                    // The decode loop folds stereo to mono, so the track is mono too.
                    channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
                } else {
                    channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
                }
                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // The track's own format: the rebuilt AAC one has no duration.
                duration = mMediaExtractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION);
            }
            mDecoder.configure(format, null, null, 0);
        }
        // Progress restarts from zero, with the whole duration remaining.
        playedDuration = 0;
        remainDuration = duration;
        MLog.i("numTracks : " + numTracks + " duration : " + duration + " playedDuration : " + playedDuration + " remainDuration: " + remainDuration);
        mDecoder.start();
    }

    /**
     * Builds an AAC MediaFormat whose csd-0 is a two-byte AudioSpecificConfig; a sample rate not
     * in the table gives null.
     */
    private MediaFormat makeADTSData(int profile, int sampleRate, int channelConfig) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);

        // Rates in AAC sampling-frequency-index order, so a rate's array position is its index:
        // 44100 is index 4.
        final int kSamplingFreq[] = {
                96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000
        };
        int samplingFreqIndex = -1;
        for (int i = 0; i < kSamplingFreq.length; ++i) {
            if (kSamplingFreq[i] == sampleRate) {
                MLog.i("kSamplingFreq " + kSamplingFreq[i] + " i : " + i);
                samplingFreqIndex = i;
            }
        }
        if (samplingFreqIndex == -1) {
            return null;
        }

        // AudioSpecificConfig: profile, sampling frequency index, channel config
        ByteBuffer csd = ByteBuffer.allocate(2);
        // First byte: five profile bits, then the top three bits of the index. LC (2) at 44100
        // (index 4) gives (2 << 3) | (4 >> 1) = 18.
        csd.put((byte) ((profile << 3) | (samplingFreqIndex >> 1)));

        csd.position(1);
        // Second byte: the low bit of the index in bit 7, then the channel count from bit 3. Index
        // 4 in stereo gives 0 | (2 << 3) = 16.
        csd.put((byte) ((byte) ((samplingFreqIndex << 7) & 0x80) | (channelConfig << 3)));
        // Sets the limit to 2 and the position to 0, so the codec reads both bytes.
        csd.flip();
        format.setByteBuffer("csd-0", csd);

        for (int k = 0; k < csd.capacity(); ++k) {
            MLog.e("csd : " + csd.array()[k]);
        }
        return format;
    }


    /**
     * Feeds compressed samples in and drains PCM out in one loop until playFlag clears, the thread
     * is interrupted, or end of stream reaches the output.
     */
    public void decode() {
        mInputByteBuffers = mDecoder.getInputBuffers();
        mOutputByteBuffers = mDecoder.getOutputBuffers();
        mBufferInfo = new MediaCodec.BufferInfo();

        // Posts the starting progress once before any sample is queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != playProgressCallback) {
                    playProgressCallback.onProgress(duration, playedDuration, remainDuration);
                }
            }
        });

        int inIndex;
        int outIndex;
        long sampleTime;

        MLog.i("decode loop start");
        while (playFlag && !Thread.currentThread().isInterrupted()) {
            // A changed seek position moves the extractor to the nearest earlier sync sample.
            // Flushing the decoder and the track drops audio from before the seek; a track
            // flushes only while paused.
            if (seekPostionCache != seekPostion) {
                seekPostionCache = seekPostion;
                MLog.d("seek to :" + seekPostion);
                mMediaExtractor.seekTo(seekPostion, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                mDecoder.flush();

                if (null != mAudioTrack) {
                    mAudioTrack.pause();
                    mAudioTrack.flush();
                    mAudioTrack.play();
                }
            }
            inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            // A negative index (no input buffer free within TIMEOUT_US, 1 ms, as while the decoder
            // holds them or after end of stream was queued) only skips feeding; output is still
            // drained.
            if (inIndex < 0) {
                MLog.d("inIndex : " + inIndex);
            } else {
                ByteBuffer inputBuffer = mInputByteBuffers[inIndex];

                int sampleSize = mMediaExtractor.readSampleData(inputBuffer, 0);
                if (sampleSize < 0) {
                    // We shouldn't stop the playback at this point, just pass the EOS
                    // flag to mDecoder, we will get it again from the
                    // dequeueOutputBuffer
                    MLog.i("InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    // Progress follows the timestamp of the sample just queued for decoding, so it
                    // runs slightly ahead of what is heard.
                    sampleTime = mMediaExtractor.getSampleTime();
                    mDecoder.queueInputBuffer(inIndex, 0, sampleSize, sampleTime, 0);

                    playedDuration = sampleTime;
                    remainDuration = duration - playedDuration;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != playProgressCallback) {
                                playProgressCallback.onProgress(duration, playedDuration, remainDuration);
                            }
                        }
                    });

                    // Moves to the next sample only after this one is queued; a later
                    // readSampleData below zero means end of input.
                    mMediaExtractor.advance();
                }
            }

            outIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            switch (outIndex) {
                // The old array may point at stale buffers, so it is refetched before any index is
                // used.
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    MLog.i("INFO_OUTPUT_BUFFERS_CHANGED");
                    mOutputByteBuffers = mDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MLog.i("New format " + mDecoder.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                // Any other value is a valid output buffer index holding decoded 16-bit PCM.
                default:
                    ByteBuffer buffer = mOutputByteBuffers[outIndex];
                    if (decodeBytePcm == null
                            || decodeBytePcm.length != mBufferInfo.size) {
                        decodeBytePcm = new byte[mBufferInfo.size];
                    }
                    buffer.get(decodeBytePcm);
                    // Resets the buffer's position and limit after the full copy.
                    buffer.clear();

                    MediaFormat outputFormat = mDecoder.getOutputFormat();

                    if (pcmData == null
                            || pcmData.length != decodeBytePcm.length / 2) {
                        pcmData = new short[decodeBytePcm.length / 2];
                    }
                    // Packs each byte pair into one short, so the short array is half the byte
                    // count.
                    AudioDataUtils.toShortBigArray(decodeBytePcm, pcmData);

                    // Stereo output is folded into a half-length mono array, matching the mono
                    // AudioTrack; pcmData then refers to that array.
                    if (outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2) {
                        if (pcmDataChannel == null
                                || pcmDataChannel != null && pcmDataChannel.length != pcmData.length / 2) {
                            pcmDataChannel = new short[pcmData.length / 2];
                        }
                        AudioDataUtils.twoChannelToOne(pcmData, pcmDataChannel);
                        pcmData = pcmDataChannel;
                    }

                    // A blocking streaming write, so the loop is paced by playback speed.
                    if (mAudioTrack != null)
                        mAudioTrack.write(pcmData, 0, pcmData.length);

                    if (audioData == null) {
                        audioData = new ShortAudioData(pcmData, "");
                    }
                    // Average power is derived as one tenth of the computed level.
                    audioData.setLevel(AudioDataUtils.computeLevel(pcmData));
                    audioData.setAgvPower(audioData.getLevel() / 10f);
                    audioData.setChannel(1);
                    audioData.setSampleRate(mSampleRate);

                    // Delivered on the decode thread, not through the handler.
                    callbackAudioData(AudioConstants.TYPE_SHORT_AUDIO_DATA, audioData);

                    // Returns the buffer to the codec; false means it is not rendered to a
                    // surface.
                    mDecoder.releaseOutputBuffer(outIndex, false);
                    break;
            }

            // All decoded frames have been rendered, we can stop playing now
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                MLog.i("OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                break;
            }
            pauseAction();
        }
        MLog.i("decode loop finish");
    }

    /**
     * stop can throw if the codec never started, which is logged so release still runs; the
     * extractor is released after the decoder.
     */
    private void releaseMediaCodec() {
        if (mDecoder != null) {
            try {
                //停止解码器并释放资源
                MLog.i("releaseMediaCodec");
                mDecoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error,", e);
            }
            mDecoder.release();
            mDecoder = null;
        }

        if (mMediaExtractor != null) {
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    // 初始化音频输出
    public void initAudioTrack() {
        // Uses twice the minimum buffer size for 16-bit PCM at the decoded rate, and starts
        // playback right away so writes in decode are played.
        if (mAudioTrack == null && mSampleRate != -1) {
            mBufferSizeInBytes = AudioTrack.getMinBufferSize(mSampleRate, channelConfigPlay, AudioFormat.ENCODING_PCM_16BIT) * 2;
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelConfigPlay, AudioFormat.ENCODING_PCM_16BIT, mBufferSizeInBytes, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
    }

    // 释放资源
    private void releaseAudioTrack() {
        // Queued audio is flushed before stop, so nothing still buffered is played; release runs
        // even if stop throws.
        if (mAudioTrack != null) {
            mAudioTrack.flush();
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error", e);
            } catch (Exception e) {
                e.printStackTrace();
                MLog.e("error", e);
            }
            mAudioTrack.release();//释放掉track
            mAudioTrack = null;
        }
    }

    /**
     * Runs synchronously on the caller's thread, so a slow consumer slows decoding.
     */
    private void callbackAudioData(int dataType, Object params) {
        if (null != musicDataCallback) {
            musicDataCallback.onData(dataType, params);
        }
    }

    /**
     * Posts to the main thread; the listener is read when the runnable runs, not when it is
     * posted.
     */
    private void callbackStatus(final int status, final String info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playStatusListener != null)
                    playStatusListener.onStatus(status, info);
            }
        });
    }
}
