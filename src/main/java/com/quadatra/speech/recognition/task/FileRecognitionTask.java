/*
 * Decodes a local audio file and runs native gender recognition on its voiced speech. execute
 * checks that the file exists, and initDecoder opens track 0 with MediaExtractor and MediaCodec.
 * The duration then sets how many samples make one recognition buffer, and decode pumps the codec
 * until end of stream or thread interrupt. Output bytes become 16-bit samples, stereo is reduced
 * to one channel, and other rates are resampled to 16 kHz through two ShortBuffers that carry
 * leftovers between buffers. Fixed frames then pass through VAD. Each filled recognition buffer
 * yields one result callback, and failures go to callbackError.
 */
package com.quadatra.speech.recognition.task;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.quadatra.speech.jni.SpeechRecognition;
import com.quadatra.speech.recognition.constants.RecognitionConstants;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.utils.AudioDataUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class FileRecognitionTask extends RecognitionBaseTask {

    /**
     * Each input or output dequeue waits 1000 microseconds (1 ms), so the loop keeps checking the
     * interrupt flag and end of stream.
     */
    private static final int TIMEOUT_US = 1000;
    private MediaCodec mDecoder;
    private MediaExtractor mMediaExtractor;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * Stays -1 until initDecoder reads the track's rate; initAudioTrack builds no track while it
     * is -1. decode later overwrites it with the decoder's output rate.
     */
    private int mSampleRate = -1;
    private ByteBuffer[] mInputByteBuffers;
    private ByteBuffer[] mOutputByteBuffers;
    private byte[] decodeBytePcm;
    private short[] pcmData;
    private AudioTrack mAudioTrack;
    private int mBufferSizeInBytes;
    /**
     * Track length in microseconds from the container. It stays 0 when the format has no duration,
     * which execute treats as an unknown length.
     */
    protected long duration = 0L;
    protected String filePath;
    private int frameSize;
    private AudioParam audioParam;
    //用来存储解码后的pcm数据
    private ShortBuffer musicPcmBuffer = ShortBuffer.allocate(16384 * 10);
    //存储重采样后的数据
    private ShortBuffer musicResampledPcmBuffer = ShortBuffer.allocate(16384 * 10);
    //存储一整帧数据用来给声纹进行识别
    private short[] tmpPcm;
    /**
     * Chunk of source-rate samples handed to the resampler; it is reallocated when the chunk
     * length changes.
     */
    short[] pcmPerData;
    /**
     * Resampler output for one chunk, sized framesPerBuffer * 2 shorts on first use.
     */
    private short[] resampleBuffer;
    /**
     * -1 means no native resampler is open. decode opens one lazily and onStop closes it.
     */
    private long resampleHandle = -1;
    /**
     * Stays RECOGNITION_FAIL until a full buffer returns another value. The end-of-stream error
     * is sent only while it is still -1.
     */
    private int recognitionResult = RecognitionConstants.RECOGNITION_FAIL;
    private int channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * One-channel copy of stereo output, half the length of pcmData. After conversion, pcmData
     * points at it.
     */
    private short[] pcmDataChannel;
    /**
     * Collects VAD output up to frameSize samples. It is allocated once in doRecognition; each
     * time it fills, it is sent to native recognition and cleared.
     */
    private ShortBuffer recognitionDataBuffer;


    public FileRecognitionTask(String filePath) {
        this.filePath = filePath;
    }

    public FileRecognitionTask() {
    }


    /**
     * Opens the extractor on filePath and sets up a decoder only when track 0 has an audio MIME
     * type. An IOException from setDataSource or createDecoderByType is rethrown to execute.
     */
    private void initDecoder() throws IOException {

        try {
            mMediaExtractor = new MediaExtractor();
            mMediaExtractor.setDataSource(filePath);
            int numTracks = mMediaExtractor.getTrackCount();
            //only the first track is used
            int i = 0;
            if (i < numTracks) {
                MediaFormat format = mMediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    mMediaExtractor.selectTrack(i);
                    mDecoder = MediaCodec.createDecoderByType(mime);
                    if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC))
                    {
                        // The container's csd-0 bytes are only logged; the rebuilt format below
                        // replaces them.
                        ByteBuffer csd = format.getByteBuffer("csd-0");
                        for (int j = 0; j < csd.capacity(); ++j)
                        {
                            MLog.e("csd : "+csd.array()[j]);
                        }
                        mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int channel = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        // For AAC the codec-specific data is rebuilt from sample rate and channel
                        // count with profile 2, replacing the container's format but keeping its
                        // duration.
                        MediaFormat containerFormat = format;
                        // The rebuilt format holds only MIME, rate, channel count, csd-0 and the
                        // copied duration; all other container keys are dropped.
                        format = makeADTSData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, mSampleRate, channel);
                        if (containerFormat.containsKey(MediaFormat.KEY_DURATION)) {
                            format.setLong(MediaFormat.KEY_DURATION, containerFormat.getLong(MediaFormat.KEY_DURATION));
                        }
                    }

                    // Read from the format actually in use, which for AAC is the rebuilt one.
                    mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        duration = format.getLong(MediaFormat.KEY_DURATION);
                        MLog.i("duration : " + duration / 1000.00f / 1000 + "S  doration : " + duration);
                    } else {
                        MLog.i("can not get duation");
                    }

                }
                mDecoder.configure(format, null, null, 0);
            }
            mDecoder.start();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Returns a new AAC MediaFormat whose 2-byte csd-0 packs the profile, the index of sampleRate
     * in kSamplingFreq and the channel count. Returns null when sampleRate is not in the table.
     */
    private MediaFormat makeADTSData(int audio_profile, int sampleRate, int nChannels)
    {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, nChannels);

        int []kSamplingFreq = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000};
        int sampleIndex = -1;

        // Linear search without a break. The table values are distinct, so at most one index
        // matches.
        for (int i= 0;i<kSamplingFreq.length;i++){
            if (kSamplingFreq[i]==sampleRate){
                MLog.i("kSamplingFreq "+kSamplingFreq[i]+" i : "+i);
                sampleIndex = i;
            }
        }

        if (sampleIndex == -1)
        {
            format = null ;
        }
        else
        {
            ByteBuffer csd = ByteBuffer.allocate(2);
            // Example with profile 2, 44100 Hz (index 4) and 2 channels: byte 0 = (2 << 3) | (4 >>
            // 1) = 0x12, and byte 1 = ((4 << 7) & 0x80) | (2 << 3) = 0x10. The index's low bit
            // lands in bit 7 of byte 1.
            csd.put((byte) ((audio_profile << 3) | (sampleIndex >> 1)));
            csd.position(1);
            csd.put((byte) ((byte) ((sampleIndex << 7) & 0x80) | (nChannels << 3)));
            // flip sets the limit to 2 and the position to 0, so the codec reads both bytes.
            csd.flip();
            format.setByteBuffer("csd-0", csd);
            for (int j = 0; j < csd.capacity(); ++j)
            {
                MLog.e("csd : "+csd.array()[j]);
            }
        }
        return format;
    }

    /**
     * Each round feeds at most one extractor sample and then handles at most one output event,
     * until end of stream or interrupt. It uses the array-based buffer getters, which are
     * refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    public void decode() {
        mInputByteBuffers = mDecoder.getInputBuffers();
        mOutputByteBuffers = mDecoder.getOutputBuffers();
        mBufferInfo = new MediaCodec.BufferInfo();

        while (true) {
            // The flag is set by Future.cancel(true) from stopGenderRecongnition. Leaving here
            // skips the end-of-stream callback, but the codec is still released after the loop.
            if (Thread.currentThread().isInterrupted()){
                break;
            }
            //find input buffer index ,if not ready,it will return -1 ,and current thread wait max 1000 us
            int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            // No free input buffer within 1 ms (all are held, or none is given after end of
            // stream) only skips feeding this round; the output below is still drained.
            if (inIndex < 0) {
                MLog.i("inIndex : " + inIndex);
            } else {
                //input buffer is ready,now you can read data
                ByteBuffer buffer = mInputByteBuffers[inIndex];
                //read audio data,and return read length
                int bufferSize = mMediaExtractor.readSampleData(buffer, 0);
                //buffer size less than 0,decode end
                if (bufferSize < 0) {
                    MLog.i("InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    //add end stream in audio stream
                    mDecoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                } else {
                    //get current sample time
                    long presentationTimeUs = mMediaExtractor.getSampleTime();
                    //input decoder
                    mDecoder.queueInputBuffer(inIndex, 0, bufferSize, presentationTimeUs, 0);
                    //start read next sample
                    mMediaExtractor.advance();
                }
            }

            // The INFO_* codes are negative; any other value is the index of a filled output
            // buffer.
            int outIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    MLog.i("INFO_OUTPUT_BUFFERS_CHANGED");
                    mOutputByteBuffers = mDecoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // Only logged, because rate and channel count are read again from
                    // getOutputFormat for every data buffer.
                    MediaFormat newFormat = mDecoder.getOutputFormat();
                    MLog.i("New format " + newFormat);

                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:

                    ByteBuffer outBuffer = mOutputByteBuffers[outIndex];
                    // Arrays are reused and reallocated only when the decoded size changes.
                    if (decodeBytePcm == null || decodeBytePcm.length != mBufferInfo.size) {
                        decodeBytePcm = new byte[mBufferInfo.size];
                    }
                    outBuffer.get(decodeBytePcm);
                    outBuffer.clear();
                    //convert decoded bytes to pcm samples
                    MediaFormat outputFormat = mDecoder.getOutputFormat();
                    if (pcmData == null || pcmData.length != decodeBytePcm.length / 2) {
                        pcmData = new short[decodeBytePcm.length / 2];
                    }
                    AudioDataUtils.toShortBigArray(decodeBytePcm,pcmData);
                    // Two-channel output becomes one channel in a half-length array through
                    // twoChannelToOne. Any other channel count passes through unchanged.
                    if (outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2) {
                        if (pcmDataChannel == null || pcmDataChannel != null && pcmDataChannel.length != pcmData.length / 2) {
                            pcmDataChannel = new short[pcmData.length / 2];
                        }
                        AudioDataUtils.twoChannelToOne(pcmData, pcmDataChannel);
                        pcmData = pcmDataChannel;
                    }
                    //将采样率设置为16k
                    mSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (mSampleRate != AudioParam.SAMPLE_SIZE_IN_HZ_16000) {
                        // The resampler is opened once per task, with the first non-16 kHz rate
                        // seen, and reused for later buffers.
                        if (resampleHandle == -1) {
                            resampleHandle = recognitonJniManager.gender_resample_init(mSampleRate, AudioParam.SAMPLE_SIZE_IN_HZ_16000);
                        }
                        // New samples are appended after the remainder from the previous buffer.
                        // The buffer holds 163840 shorts; a put beyond that throws
                        // BufferOverflowException, which execute turns into an error callback.
                        musicPcmBuffer.put(pcmData);
                        musicPcmBuffer.flip();
                        if (resampleBuffer == null) {
                            resampleBuffer = new short[audioParam.framesPerBuffer * 2];
                        }
                        //计算出audioSource中callbackBufferSizeMs毫秒的数据个数，audioSource为原始采样率的数据数据
                        int inLenth = mSampleRate * audioParam.callbackBufferSizeMs / 1000;
                        // The length is rounded up to even: with a 10 ms setting at 44100 Hz, 441
                        // becomes 442.
                        if (inLenth % 2 != 0) {
                            inLenth += 1;
                        }
                        if (pcmPerData == null || pcmPerData != null && pcmPerData.length != inLenth) {
                            pcmPerData = new short[inLenth];
                        }
                        // The strict > leaves up to inLenth samples, even a whole chunk, for the
                        // next output buffer.
                        while (musicPcmBuffer.remaining() > inLenth) {
                            musicPcmBuffer.get(pcmPerData);
                            int resampleLen = recognitonJniManager.gender_resample_run(resampleHandle, pcmPerData,  pcmPerData.length, resampleBuffer);
                            musicResampledPcmBuffer.put(resampleBuffer, 0, resampleLen);
                        }
                        // slice, clear and put move the unread tail to the front, leaving the
                        // position after it so the next put appends.
                        ShortBuffer remain = musicPcmBuffer.slice();
                        musicPcmBuffer.clear();
                        musicPcmBuffer.put(remain);
                    } else {
                        // Output already at 16 kHz skips the resampler and goes straight to the
                        // frame stage.
                        musicResampledPcmBuffer.put(pcmData, 0, pcmData.length);
                    }

                    musicResampledPcmBuffer.flip();
                    if (tmpPcm == null) {
                        tmpPcm = new short[audioParam.framesPerBuffer];
                    }
                    //将数据送到人声识别模块,每次取出一帧数据
                    while (musicResampledPcmBuffer.remaining() > audioParam.framesPerBuffer) {
                        musicResampledPcmBuffer.get(tmpPcm);
                        doGenderRecognition(tmpPcm);
                    }
                    ShortBuffer remain = musicResampledPcmBuffer.slice();
                    musicResampledPcmBuffer.clear();
                    musicResampledPcmBuffer.put(remain);
                    // The codec's buffer is handed back only after its bytes were copied out, with
                    // no rendering.
                    mDecoder.releaseOutputBuffer(outIndex, false);


                break;
            }

            // end of stream reached, stop decoding
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                MLog.i("OutputBuffer end stream");
                if (recognitionResult == RecognitionConstants.RECOGNITION_FAIL) {
                    callbackError(RecognitionConstants.ERROR_UNKOWN_ERROR_TYPE,"end audio file,have not have recogniton result,may be the audio file is too little !", recognitionCallback);
                }
                break;
            }
        }

        MLog.i("release music decoder");
        // The extractor and decoder are nulled here, so the second call in execute's finally does
        // nothing.
        releaseMediaCodec();

    }

    private void releaseMediaCodec() {
        if (mDecoder != null) {
            try {
                MLog.i("releaseMediaCodec");
                // stop throws IllegalStateException when the codec cannot stop in its current
                // state; the exception is logged so that release still runs.
                mDecoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error,",e);
            }

            mDecoder.release();
            mDecoder = null;
        }
        if (mMediaExtractor != null) {
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    /**
     * Runs VAD on one frame and appends the VAD output to recognitionDataBuffer only for voiced
     * frames; unvoiced frames are dropped.
     */
    private void doGenderRecognition(short[] pcmData) {
        if (tmpPcm == null) {
            tmpPcm = new short[pcmData.length];
        }
        //有效语音
        if (recognitonJniManager.gender_recognition_frame_vad(pcmData, tmpPcm) == RecognitionConstants.VALID_PCM) {
            int remainLen = recognitionDataBuffer.remaining();
            // When less room is left than a frame, only the part that fits is kept and the rest is
            // discarded, so the buffer fills to exactly frameSize.
            if (remainLen < tmpPcm.length) {
                recognitionDataBuffer.put(tmpPcm, 0, remainLen);
            } else {
                recognitionDataBuffer.put(tmpPcm);
            }
            if (recognitionDataBuffer.remaining() == 0) {
                recognitionDataBuffer.flip();
                // The whole backing array, of capacity frameSize, is passed at 16 kHz, and each
                // full buffer produces one result callback.
                recognitionResult = recognitonJniManager.gender_recognition_stream(recognitonJniManager.getHandler(null), recognitionDataBuffer.array(), recognitionDataBuffer.capacity(), AudioParam.SAMPLE_SIZE_IN_HZ_16000);
                MLog.i("recognitionResult : "+recognitionResult);
                recognitionDataBuffer.clear();
                callBackResult(recognitionResult);
            }

        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // decode reads framesPerBuffer and callbackBufferSizeMs from this object, so it must exist
        // before decoding starts.
        audioParam = new AudioParam();
    }


    @Override
    protected void onStop() {
        // Closes the native resampler opened in decode; -1 means none was opened.
        if (resampleHandle != -1) {
            recognitonJniManager.gender_resample_close(resampleHandle);
            resampleHandle = -1;
        }
        super.onStop();
    }

    @Override
    protected void execute() {
        try {
            MLog.i("filepath : " + filePath);
            File file = new File(filePath);
            if (file.exists()) {
                initDecoder();
                // Duration is in microseconds. Above 1.03 s and up to 2.06 s uses minFrameSize,
                // above 2.06 s uses twice that, and unknown (0) uses minFrameSize. Anything else
                // is rejected: 1.5 s (1500000) takes the first branch, while 0.8 s (800000) is
                // rejected.
                if (duration > 1030 * 1000 && duration <= 1030 * 2 * 1000) {
                    MLog.i("time <= 2060ms");
                    frameSize = SpeechRecognition.minFrameSize;
                } else if (duration > 1030 * 2 * 1000) {
                    MLog.i("time > 2060ms");
                    frameSize = SpeechRecognition.minFrameSize * 2;
                } else if(duration == 0){
                    frameSize = SpeechRecognition.minFrameSize;
                }else {
                    MLog.i("audio file is too little");
                    callbackError(RecognitionConstants.ERROR_UNKOWN_ERROR_TYPE, "can not have recogniton result,audio file len is less than 1s !", recognitionCallback);
                    return;
                }

                doRecognition(frameSize);

            } else {
                MLog.i(filePath + " is not exists ,can not recognition");
                callbackError(RecognitionConstants.ERROR_UNKOWN_ERROR_TYPE, filePath + " is not exists ,can not recognition", recognitionCallback);
            }
        } catch (IOException e) {
            e.printStackTrace();
            MLog.e("error",e);
            callbackError(RecognitionConstants.ERROR_UNKOWN_ERROR_TYPE, e.getMessage(), recognitionCallback);
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e("error",e);
            callbackError(RecognitionConstants.ERROR_UNKOWN_ERROR_TYPE, e.getMessage(), recognitionCallback);
        } finally {
            releaseMediaCodec();
            releaseAudioTrack();
        }
    }

    private void doRecognition(int frameSize) {
        // Allocated only once, so the first frameSize fixes the recognition buffer length for the
        // life of the task.
        if (recognitionDataBuffer == null) {
            recognitionDataBuffer = ShortBuffer.allocate(frameSize);
        }
        initAudioTrack();
        decode();
    }

    /**
     * Creates and starts an AudioTrack at the decoded rate with twice the platform's minimum
     * buffer. Does nothing if a track already exists or the rate is still -1.
     */
    public void initAudioTrack() {
        if (mAudioTrack == null) {
            if (mSampleRate == -1) {
                return;
            }
            int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, channelConfigPlay, AudioFormat.ENCODING_PCM_16BIT);
            mBufferSizeInBytes = minBufferSize * 2;
            mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mSampleRate, channelConfigPlay, AudioFormat.ENCODING_PCM_16BIT, mBufferSizeInBytes, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
    }

    private void releaseAudioTrack() {
        if (mAudioTrack != null) {
            // flush drops queued audio before stop. Stop failures are logged, so release still
            // runs.
            mAudioTrack.flush();
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error",e);
            }catch (Exception e) {
                e.printStackTrace();
                MLog.e("error",e);
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

}
