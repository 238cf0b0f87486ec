/*
 * Plays an audio file by reading samples from its first track with MediaExtractor, decoding them
 * with MediaCodec on a dedicated thread, and writing 16-bit PCM to an AudioTrack, mixed down to
 * mono when stereo. start spawns that thread, which runs initDecoder, initAudioTrack and decode in
 * that order and releases codec and track in a finally block. The decode loop polls flags set from
 * other threads: playFlag ends it, pauseFlag parks it on the pause lock until resume, and a
 * changed seekPostion triggers a seek. Status and progress callbacks are posted to the main
 * looper; PCM data callbacks run on the music thread.
 */
package com.norletix.audio.music;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.ShortAudioData;
import com.norletix.audio.utils.AudioDataUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MusicPlayerImpl implements MusicPlayer{

    /**
     * Wait in microseconds for each dequeue call; at 1 ms the loop returns quickly to check
     * playFlag, pending seeks and pause even when the codec has nothing ready.
     */
    private static final int TIMEOUT_US = 1000;

    private MediaExtractor mMediaExtractor;
    private MediaCodec mDecoder;
    private AudioTrack mAudioTrack;

    private MediaCodec.BufferInfo mBufferInfo;
    private ByteBuffer[] mInputByteBuffers;
    private ByteBuffer[] mOutputByteBuffers;

    /**
     * -1 means no rate is known yet; initAudioTrack creates no track while it holds that value.
     */
    private int mSampleRate = -1;

    /**
     * Set by start, cleared by stop and when the thread ends; it is the decode loop's condition
     * and tells the thread whether playback ended through stop.
     */
    private volatile boolean playFlag = false;
    private String filePath;
    private volatile Thread playThread;
    /**
     * Receives START, PLAY_ERROR and FINISH, always through the main-looper handler.
     */
    private PlayStatusListener playStatusListener;
    /**
     * Receives only START, called directly on the music thread before the decoder is set up.
     */
    private PlayStatusListener playListener;
    private MusicDataCallback musicDataCallback;
    private PlayProgressCallback playProgressCallback;

    // each player waits on its own lock
    private final Object pause = new Object();
    private volatile boolean pauseFlag = false;
    /**
     * Bound to the main looper, so every posted status and progress callback runs on the main
     * thread whatever thread created the player.
     */
    private Handler handler;

    /**
     * Times here are microseconds, as reported by KEY_DURATION and getSampleTime.
     */
    private long duration = 0;
    private long playedDuration = 0;
    private long remainDuration = 0;
    /**
     * Written by seekTo; the loop seeks only when this differs from seekPostionCache, which holds
     * the last applied target. Both start at 0, so seekTo(0) before any other seek, or repeating
     * the last target, does nothing.
     */
    private long seekPostion = 0;
    private long seekPostionCache = 0l;


    /**
     * Scratch buffers reused across output frames and reallocated only when a frame's size
     * changes.
     */
    private byte[] decodeBytePcm;
    private AudioData audioData;
    private short[] pcmData;
    private short[] pcmDataChannel;
    private int pcmLen;
    private int mBufferSizeInBytes;

    /**
     * Both branches in initDecoder set mono because decode mixes stereo down before writing.
     */
    private int channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;

    public MusicPlayerImpl() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Opens filePath, looks only at track 0, and creates and configures a decoder when its mime
     * type starts with audio. Any failure throws to start's catch, which posts a play error; a
     * non-audio track 0 leaves mDecoder null, so the later configure call throws as well.
     */
    private void initDecoder() throws IOException {

        mMediaExtractor = new MediaExtractor();
        //指定要解码的文件
        mMediaExtractor.setDataSource(filePath);

        MediaFormat format = null;
        int numTracks = mMediaExtractor.getTrackCount();
        //获取音轨 index，大多数情况下audio音轨index是0，但如果自行通过mkv格式封装音视频则index不一定
        if(0 < numTracks){
            format = mMediaExtractor.getTrackFormat(0);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                mMediaExtractor.selectTrack(0);
                mDecoder = MediaCodec.createDecoderByType(mime);
                // AAC 时根据采样率和声道数重新构造 csd-0
                if(mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)){
                    //audio的esds box中csd对应的ByteBuffer
                    ByteBuffer csd = format.getByteBuffer("csd-0");
                    // Logs each byte of the stored codec config; csd.array() needs a buffer with a
                    // backing array.
                    for (int i = 0; i < csd.capacity(); ++i) {
                        MLog.e("TAG", "csd : " + csd.array()[i]);
                    }

                    // Read here because makeADTSData needs the rate to find its table index; a
                    // 44100 Hz stereo file gives 44100 and 2.
                    mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int channel_count = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    //构造ADTS头部信息的bytebuffer对象
                    // The format handed to the decoder is replaced by one holding only mime,
                    // sample rate, channel count and the rebuilt csd-0.
                    format = makeADTSData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, mSampleRate, channel_count);

                    // The decode loop mixes stereo down to mono, so the track is mono too.
                    channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
                }else{
                    channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
                }
                // For AAC this reads the rebuilt format and for other types the track's format, so
                // the rate comes from whatever format is handed to the decoder.
                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // The track's own format: the rebuilt AAC one has no duration.
                duration = mMediaExtractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION);
            }
            //配置MediaCodec
            mDecoder.configure(format,null,null,0);
        }
        // Progress restarts at zero, with the whole duration remaining, on each new start.
        playedDuration = 0;
        remainDuration = duration;

        MLog.i("numTracks : " + numTracks + " duration : " + duration + " playedDuration : " + playedDuration + " remainDuration: " + remainDuration);

        //开始解码
        mDecoder.start();
    }

    /**
     * Builds an AAC decoder format whose csd-0 is a two-byte config packed from profile,
     * sampling-rate index and channel count. Returns null when the rate is not in the table, and
     * initDecoder then throws when it reads the null format.
     */
    private MediaFormat makeADTSData(int kAACProfile, int samplingRate, int channel_count) {


        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, samplingRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channel_count);

        // A rate's position in this table is the index written into the config, so the order must
        // not change.
        int kSamplingFreq[] = {
                96000, 88200, 64000, 48000,
                44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000
        };

        // Scans the whole table without breaking; the values are distinct, so at most one index
        // matches, e.g. 44100 gives 4.
        int samplingFreqIndex = -1;
        for (int i = 0; i < kSamplingFreq.length; ++i) {
            if (kSamplingFreq[i] == samplingRate) {
                samplingFreqIndex = i;
                MLog.i("kSamplingFreq " + kSamplingFreq[i]  + " i : " + i);
            }
        }
        if (samplingFreqIndex == -1) {
            return null;
        }

        ByteBuffer csd = ByteBuffer.allocate(2);
        // With index 4 this byte is the profile shifted left three bits ORed with 4>>1 = 2; the
        // index's low bit goes into the next byte.
        csd.put((byte)((kAACProfile << 3) | (samplingFreqIndex >> 1)));
        csd.position(1);
        // For index 4 and two channels, (4<<7)&0x80 is 0 and 2<<3 is 0x10, giving 0x10; the two
        // bytes hold a 5-bit profile, 4-bit index and 4-bit channel count in the MPEG-4
        // AudioSpecificConfig layout.
        csd.put((byte) ((byte) ((samplingFreqIndex << 7) & 0x80) | (channel_count << 3)));
        // Sets limit 2 and position 0 so the codec reads both bytes from the start.
        csd.flip();

        format.setByteBuffer("csd-0", csd);

        for (int i = 0; i < csd.capacity(); ++i) {
            MLog.e("csd : " + csd.array()[i]);
        }

        return format;
    }

    /**
     * Stops and releases the decoder, then the extractor, nulling each so a second call does
     * nothing. stop throws IllegalStateException when the codec never started, for example after a
     * failed configure; catching it lets release still run.
     */
    private void releaseMediaCodec () {
        if(mDecoder != null){
            try{
                MLog.i("releaseMediaCodec");
                mDecoder.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
                MLog.e("error,", e) ;
            }
            mDecoder.release();
            mDecoder = null;
        }
        if(mMediaExtractor != null){
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    /**
     * Only stores the path; it takes effect when the next start's thread calls initDecoder.
     */
    @Override
    public void setDataSource(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Ignored while playFlag is set. Otherwise the flag is set before the thread is spawned, so a
     * second start issued right away returns early instead of creating another thread.
     */
    @Override
    public void start() {

        if(playFlag){
            MLog.i(filePath + " : is play");
            return;
        }

        playFlag = true;

        playThread = new Thread(new Runnable() {
            @Override
            public void run() {

                MLog.i("Music thread start");

                if(playListener != null) {
                    playListener.onStatus(PlayStatusListener.STATUS_START, "start play :" + filePath);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(playStatusListener != null) {
                            playStatusListener.onStatus(PlayStatusListener.STATUS_START, "start play :" + filePath);
                        }
                    }
                });

                // Order matters: initDecoder sets mSampleRate, which initAudioTrack needs, and
                // decode needs both. Any exception from these, not only a missing file, ends in
                // the PLAY_ERROR post below.
                try {
                    initDecoder();
                    initAudioTrack();
                    decode();
                }catch (Exception e) {
                    e.printStackTrace();
                    MLog.e("music file not found : " + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(playStatusListener != null) {
                                playStatusListener.onStatus(PlayStatusListener.STATUS_PLAY_ERROR, filePath + " : music file not found");
                            }
                        }
                    });
                }finally {
                    MLog.i("music palyer impl finally");
                    // Runs on success, error or stop, so codec, extractor and track are freed
                    // before the thread ends.
                    releaseMediaCodec();
                    releaseAudioTrack();
                }
                // 此播放不是用户调用 stop 去停止的
                if(playFlag){
                    // stop clears playFlag before joining, so a user stop skips FINISH; an error
                    // leaves it set, so FINISH is posted after PLAY_ERROR.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(playStatusListener != null) {
                                playStatusListener.onStatus(PlayStatusListener.STATUS_FINISH, filePath + " : music play finish");
                            }
                        }
                    });
                }
                // Cleared here so a later start can spawn a new thread.
                playFlag = false;

                MLog.i("Music thread finish");
            }
        });

        playThread.setName("Music thread");
        playThread.start();
    }

    /**
     * Requires initDecoder to have run, since it uses mDecoder and mMediaExtractor; without a
     * track, writes are skipped but decoding and data callbacks go on.
     */
    public void decode() {
        //获取输入buffer
        mInputByteBuffers = mDecoder.getInputBuffers();
        //获取输出buffer
        mOutputByteBuffers = mDecoder.getOutputBuffers();
        //用于描述解码得到的byte[]数据的相关信息
        mBufferInfo = new MediaCodec.BufferInfo();

        // Posts the starting progress before the first sample. Posted runnables read the fields
        // when they run, so they may show values newer than when they were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(playProgressCallback != null) {
                    playProgressCallback.onProgress(duration, playedDuration, remainDuration);
                }
            }
        });

        // Each pass feeds at most one input sample and takes at most one output buffer. The loop
        // ends when playFlag is cleared or when the output reports end of stream.
        MLog.i("decode loop start");

        //循环解码，直到数据全部解码完成
        while (playFlag) {
            // seek
            if(seekPostionCache != seekPostion){
                // Recorded first so the same target is applied only once.
                seekPostionCache = seekPostion;

                MLog.d("seek to :" + seekPostion);
                // SEEK_TO_CLOSEST_SYNC lands on a sync sample near the target, not exactly on it.
                // Flushing the decoder and the track drops PCM from the old position; a track
                // flushes only while paused.
                mMediaExtractor.seekTo(seekPostion, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                // flush drops every queued input and pending output, so buffer indexes obtained
                // before it are no longer valid.
                mDecoder.flush();

                if (mAudioTrack != null) {
                    mAudioTrack.pause();
                    mAudioTrack.flush();
                    mAudioTrack.play();
                }
            }

            //输入ByteBuffer的索引
            int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            // A negative index (no input buffer free within TIMEOUT_US, as while the decoder holds
            // them or after end of stream was queued) only skips feeding; output is still drained.
            if(inIndex < 0){
                MLog.d("inIndex : " + inIndex);
            }else{
                ByteBuffer buffer = mInputByteBuffers[inIndex];
                //读取一帧待解码数据到输入buffer中，sampleSize表示读取的数据大小
                //       sampleSize = -1; 表示文件数据已读完
                int sampleSize = mMediaExtractor.readSampleData(buffer, 0);
                // A negative size means the extractor has no more samples.
                if(sampleSize < 0){
                    MLog.i("InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    // 数据读完后，调用 queueInputBuffer 的时候要给一个 BUFFER_FLAG_END_OF_STREAM 标记
                    mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }else{
                    long timeStampUs = mMediaExtractor.getSampleTime();

                    mDecoder.queueInputBuffer(inIndex, 0, sampleSize, timeStampUs, 0);
                    //需要解码的数据送入到输入队列后，让Extractor进入下一个输入帧
                    mMediaExtractor.advance();

                    // Progress follows the last sample fed to the decoder, so it runs ahead of
                    // what is heard by the amount buffered in decoder and track.
                    playedDuration = timeStampUs;
                    // E.g. a duration of 180,000,000 and a sample at 60,000,000 leave 120,000,000.
                    remainDuration = duration - playedDuration;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(playProgressCallback != null) {
                                playProgressCallback.onProgress(duration, playedDuration, remainDuration);
                            }
                        }
                    });
                }
            }
            //解码后的数据输出到 MediaCodec.BufferInfo
            final int outIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            // The negative INFO codes are handled by the cases below; any other value indexes
            // mOutputByteBuffers.
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                   MLog.i("INFO_OUTPUT_BUFFERS_CHANGED");
                    // The old array no longer matches the codec's buffers, so it is fetched again.
                    mOutputByteBuffers = mDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    //The media format has changed, you can handler with new format via getOutputFormat()
                    MLog.i("New format " + mDecoder.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    //try again later
                    break;
                default: {
                    //根据解码后得到的索引取得输出buffer
                    ByteBuffer outBuffer = mOutputByteBuffers[outIndex];
                    // get below copies exactly this array's length, which is kept equal to the
                    // frame's size.
                    if(decodeBytePcm == null || decodeBytePcm.length != mBufferInfo.size) {
                        decodeBytePcm = new byte[mBufferInfo.size];
                    }
                    outBuffer.get(decodeBytePcm);
                    outBuffer.clear();

                    // Read for every frame so a channel-count change takes effect at once.
                    MediaFormat format = mDecoder.getOutputFormat();

                    // Two bytes per 16-bit sample: a 4096-byte frame gives 2048 shorts.
                    if(pcmData == null || pcmData.length != decodeBytePcm.length/2) {
                        pcmData = new short[decodeBytePcm.length / 2];
                    }
                    AudioDataUtils.toShortBigArray(decodeBytePcm, pcmData);
                    // Stereo samples are interleaved; the target holds half as many, so 2048
                    // shorts become 1024 mono samples.
                    if(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2) {
                        if(pcmDataChannel == null || (pcmDataChannel != null && pcmDataChannel.length != pcmData.length/2)) {
                            pcmDataChannel = new short[pcmData.length / 2];
                        }
                        AudioDataUtils.twoChannelToOne(pcmData, pcmDataChannel);
                        // From here pcmData refers to the mono array used for playback and
                        // callbacks.
                        pcmData = pcmDataChannel;
                    }

                    // In stream mode this write blocks until the track has room, which paces the
                    // loop to playback speed.
                    if (mAudioTrack != null) {
                        //通过AudioTrack播放解码后的音频数据
                        mAudioTrack.write(pcmData, 0, pcmData.length);
                    }
                    // Created once from the first frame's array; later frames only update its
                    // level, power, channel and rate through the setters below.
                    if(audioData == null) {
                        audioData = new ShortAudioData(pcmData, "");
                    }
                    audioData.setLevel(AudioDataUtils.computeLevel(pcmData));
                    // Power is a tenth of the level, e.g. a level of 50 gives 5.0.
                    audioData.setAgvPower(audioData.getLevel() / 10f);
                    // Set to 1 because stereo frames were mixed down above.
                    audioData.setChannel(1);
                    audioData.setSampleRate(mSampleRate);

                    // Runs synchronously on the music thread, so a slow callback delays the next
                    // write to the track.
                    callbackAudioData(AudioConstants.TYPE_SHORT_AUDIO_DATA, audioData);

                    //解码完成后，释放输出对应的buffer
                    mDecoder.releaseOutputBuffer(outIndex, false);
                    break;
                }

            }
            //判断是否已经到达输出文件末尾，并退出解码循环
            if((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
                // End of stream leaves playFlag set, so start's thread treats it as a natural
                // finish and posts FINISH.
                MLog.i("OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                break;
            }

            // 暂停时等待 resume 唤醒
            if(pauseFlag) {
                // Pause takes effect only here, after the current pass has written its frame; the
                // track keeps playing what it already holds.
                synchronized (pause) {
                    try {
                        MLog.i("pause play music");
                        // Checked again under the lock, so a resume or stop just before the wait
                        // is not lost.
                        if (pauseFlag) {
                            pause.wait();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait and the loop carries on as if resumed.
                        e.printStackTrace();
                    }
                }
            }
        }//end -- while

        MLog.i("decode loop finish");
    }

    /**
     * Calls the data callback on the caller's thread, or does nothing when none is set.
     */
    private void callbackAudioData(int type, Object data) {
        if(musicDataCallback != null) {
            musicDataCallback.onData(type, data);
        }
    }

    public void initAudioTrack() {
        //创建播放器
        if(mAudioTrack == null && mSampleRate != -1) {
            // Runs only once a sample rate is known and no track exists; the buffer is twice the
            // platform minimum for 16-bit PCM at that rate and channel layout, and
            // STREAM_VOICE_CALL routes output as voice-call audio.
            mBufferSizeInBytes = AudioTrack.getMinBufferSize(mSampleRate,
                    channelConfigPlay, AudioFormat.ENCODING_PCM_16BIT) * 2;

            mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    mSampleRate,
                    channelConfigPlay,
                    AudioFormat.ENCODING_PCM_16BIT,
                    mBufferSizeInBytes,
                    AudioTrack.MODE_STREAM);

            //开始播放
            mAudioTrack.play();
        }
    }

    /**
     * Frees the track and nulls it so a second call does nothing; exceptions from stop are logged
     * so release still runs.
     */
    private void releaseAudioTrack() {
        if(mAudioTrack != null) {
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
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Blocks the caller until the music thread has released codec and track. Clearing playFlag
     * first makes the loop exit and keeps start's thread from posting FINISH.
     */
    @Override
    public void stop() {
        MLog.i("music play stop");
        playFlag = false;

        // Wakes a loop parked in the pause wait; without it join would wait forever.
        this.resume();
        // 等待播放线程结束
        if(playThread != null) {
            // Null before the first start; joining a thread that has already finished returns at
            // once.
            try {
                playThread.join();
                MLog.i("music play stop finish");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isPlay() {
        return playFlag;
    }

    @Override
    public boolean isPause() {
        return pauseFlag;
    }

    @Override
    public void pause() {
        // Only sets the flag; decode parks at the end of its current pass.
        pauseFlag = true;
    }

    @Override
    public void resume() {
        // Cleared before taking the lock, so a loop that reaches its re-check afterwards skips the
        // wait.
        pauseFlag = false;
        synchronized (pause) {
            // notify wakes one waiter, which is enough since only the music thread waits on this
            // lock.
            pause.notify();
        }
    }

    /**
     * Does nothing.
     */
    @Override
    public void reset() {

    }

    @Override
    public void setStatusListener(PlayStatusListener playStatusListener) {
        this.playStatusListener = playStatusListener;
    }

    @Override
    public void setListener(PlayStatusListener playStatusListener) {
        this.playListener = playStatusListener;
    }

    @Override
    public void setMusicDataCallback(MusicDataCallback musicDataCallback) {
        this.musicDataCallback = musicDataCallback;
    }

    @Override
    public void seekTo(long timesUs) {
        // Clamps to [0, duration]; with a duration of 180,000,000, seekTo(-5) stores 0 and
        // seekTo(200,000,000) stores 180,000,000. Before initDecoder the duration is 0, so every
        // target clamps to 0.
        seekPostion = timesUs < 0 ? 0 : timesUs;
        if(seekPostion > duration) {
            seekPostion = duration;
        }
    }

    /**
     * These getters return microseconds written by the music thread.
     */
    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getPlayedDuration() {
        return playedDuration;
    }

    @Override
    public long getRemainDuration() {
        return remainDuration;
    }

    @Override
    public void setPlayProgressCallback(PlayProgressCallback playProgressCallback) {
        this.playProgressCallback = playProgressCallback;
    }
}
