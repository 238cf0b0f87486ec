package com.quadatra.voice.lib.audio;

import android.media.AudioTrack;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioRecordImpl;
import com.norletix.audio.base.BaseAudioRecord;
import com.norletix.audio.buffer.AudioBufferJavaImpl;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.utils.AudioDataUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Real-time voice. The recorder echo-cancels the microphone's frames and encodes every codeNum of
 * them as one packet with the local user's encoder, handed on as type 4 ByteAudioData. The player
 * takes each pulled user's next packet from the audio buffer, decodes it with that user's decoder,
 * mixes and plays them, and hands the mix to the echo canceller. CodecManager must be initialised
 * first; levels go to the VolumeCallback.
 */
public class AudioEngine {

    private static volatile AudioEngine instance = null;

    private AudioParam audioParam = new AudioParam();

    private AudioDataCallback audioDataCallback;

    private VolumeCallback volumeCallback;

    private IAudioBuffer<ByteAudioData, List<ByteAudioData>, ByteAudioData> audioBuffer;

    private AudioRecordImpl recorder;

    private Player player;

    private volatile String userId;

    // The packet being gathered; touched only by the recording thread.
    private String recordUserId;
    private short[] packetPcm;
    private int packetSamples;
    private byte[] packetBytes;
    private long recordStartMs;
    private long recordedSamples;
    private int packetNum;

    private AudioEngine() {
    }

    public static AudioEngine getInstance() {
        if (instance == null) {
            synchronized (AudioEngine.class) {
                if (instance == null) {
                    instance = new AudioEngine();
                }
            }
        }
        return instance;
    }

    public void setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
        this.audioDataCallback = audioDataCallback;
    }

    public void setVolumeCallback(VolumeCallback volumeCallback) {
        this.volumeCallback = volumeCallback;
    }

    /**
     * The buffer of received audio; init uses an AudioBufferJavaImpl when none is set.
     */
    public void setAudioBuffer(IAudioBuffer<ByteAudioData, List<ByteAudioData>, ByteAudioData> audioBuffer) {
        this.audioBuffer = audioBuffer;
    }

    public IAudioBuffer<ByteAudioData, List<ByteAudioData>, ByteAudioData> getAudioBuffer() {
        return audioBuffer;
    }

    /**
     * Builds a new recorder and player for the current audio param.
     */
    public void init() {
        MLog.i("AudioEngine init");
        if (audioBuffer == null) {
            audioBuffer = new AudioBufferJavaImpl();
        }
        audioBuffer.init();
        recorder = new AudioRecordImpl();
        recorder.setAudioParam(audioParam);
        recorder.setContext(userId);
        recorder.setAudioDataCallback(recordDataCallback);
        recorder.setAudioStatusCallback(recordStatusCallback);
        player = new Player();
    }

    /**
     * Stops recording and playing and clears the audio buffer.
     */
    public void release() {
        MLog.i("AudioEngine release");
        if (recorder != null) {
            recorder.stop();
        }
        if (player != null) {
            player.stop();
        }
        if (audioBuffer != null) {
            audioBuffer.release();
        }
    }

    /**
     * The local user; a recording started afterwards is encoded and tagged with this id.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        if (recorder != null) {
            recorder.setContext(userId);
        }
    }

    public BaseAudioRecord<short[]> getRecorder() {
        return recorder;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Queues a received packet; it is kept only for a user being pulled.
     */
    public void playAudio(ByteAudioData data) {
        audioBuffer.addData(data);
    }

    /**
     * Opens a buffer and a decoder for userId, so that its packets are played.
     */
    public void startPullUser(String userId) {
        audioBuffer.addBuffer(userId);
        CodecManager.getInstance().openDecodeHandler(userId);
    }

    public void stopPullUser(String userId) {
        audioBuffer.removeBuffer(userId);
        CodecManager.getInstance().closeDecodeHandler(userId);
    }

    /**
     * Starts a new session: the users pulled so far are dropped with their queued audio and
     * decoders.
     */
    public void reset() {
        MLog.i("AudioEngine reset");
        audioBuffer.release();
        CodecManager.getInstance().closeAllDecode();
    }

    private AudioStatusCallback recordStatusCallback = new AudioStatusCallback() {
        @Override
        public void onStatus(int status, String statusInfo, String context) {
            MLog.i("record status : " + status + " " + statusInfo + " user : " + context);
            switch (status) {
                case 0:
                    recordUserId = context;
                    packetPcm = new short[audioParam.framesPerBuffer * audioParam.codeNum];
                    // 256 bytes per frame covers every codec's frame
                    packetBytes = new byte[audioParam.codeNum * 256];
                    packetSamples = 0;
                    recordedSamples = 0;
                    recordStartMs = System.currentTimeMillis();
                    CodecManager.getInstance().openEncodeHandler(recordUserId);
                    break;
                case 1:
                    CodecManager.getInstance().closeEncodeHandler(recordUserId);
                    break;
                default:
                    break;
            }
        }
    };

    private AudioDataCallback recordDataCallback = new AudioDataCallback() {
        @Override
        public void onData(int type, Object data, int level) {
            if (type != 2) {
                return;
            }
            short[] frame = CodecManager.getInstance().echoCancellation((short[]) data);
            System.arraycopy(frame, 0, packetPcm, packetSamples, frame.length);
            packetSamples += frame.length;
            if (packetSamples == packetPcm.length) {
                packetSamples = 0;
                sendPacket();
            }
        }
    };

    /**
     * Encodes the gathered frames. The timestamp is the capture time of the packet's first sample,
     * counted in samples from the start of the recording.
     */
    private void sendPacket() {
        long timeStamp = recordStartMs + recordedSamples * 1000 / audioParam.sampleSizeInHz;
        recordedSamples += packetPcm.length;
        int len = CodecManager.getInstance().encode(recordUserId, packetPcm, packetBytes);
        if (len <= 0) {
            MLog.e("encode error : " + len);
            return;
        }
        int level = AudioDataUtils.computeLevel(packetPcm);
        ByteAudioData audioData = new ByteAudioData(Arrays.copyOf(packetBytes, len), recordUserId);
        audioData.setNum(packetNum++);
        audioData.setSampleRate(audioParam.sampleSizeInHz);
        audioData.setChannel(audioParam.channels);
        audioData.setVoiceEncodeType(audioParam.audioCodeFormat);
        audioData.setTimeStamp(timeStamp);
        audioData.setLevel(level);
        audioData.setAgvPower(level / 10f);
        if (audioDataCallback != null) {
            audioDataCallback.onData(4, audioData, level);
        }
        if (volumeCallback != null) {
            volumeCallback.onVolumeLevel(recordUserId, level);
        }
    }

    /**
     * Plays the pulled users' audio on its own thread, into an AudioTrack on audioParam.streamType.
     */
    public class Player {

        private volatile boolean playing = false;

        private Thread playThread;

        /**
         * A second start while playing is ignored.
         */
        public synchronized void start() {
            if (playing) {
                return;
            }
            playing = true;
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    play();
                }
            }, "AudioEnginePlayer");
            playThread.start();
        }

        /**
         * Returns once the play thread has released its AudioTrack.
         */
        public synchronized void stop() {
            playing = false;
            if (playThread != null) {
                try {
                    playThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                playThread = null;
            }
        }

        private void play() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            AudioTrack audioTrack = null;
            try {
                int minSize = AudioTrack.getMinBufferSize(audioParam.sampleSizeInHz, audioParam.channelConfigPlay,
                        audioParam.audioFormat);
                audioTrack = new AudioTrack(audioParam.streamType, audioParam.sampleSizeInHz,
                        audioParam.channelConfigPlay, audioParam.audioFormat,
                        Math.max(minSize, 0) * audioParam.bufferSizeFactor, audioParam.mode);
                audioTrack.play();
            } catch (Exception e) {
                MLog.e("init audio track error", e);
                playing = false;
                if (audioTrack != null) {
                    audioTrack.release();
                }
                return;
            }
            short[] decoded = new short[audioParam.framesPerBuffer * audioParam.codeNum];
            int[] mix = new int[decoded.length];
            short[] mixed = null;
            byte[] pcmBytes = null;
            while (playing) {
                List<ByteAudioData> packets = audioBuffer.getData();
                if (packets == null || packets.isEmpty()) {
                    try {
                        Thread.sleep(audioParam.callbackBufferSizeMs);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                Arrays.fill(mix, 0);
                int mixLen = 0;
                for (ByteAudioData packet : packets) {
                    int n = CodecManager.getInstance().decode(packet.getContext(), packet.getData(), decoded);
                    if (n > 0) {
                        for (int i = 0; i < n; i++) {
                            mix[i] += decoded[i];
                        }
                        mixLen = Math.max(mixLen, n);
                        if (volumeCallback != null) {
                            volumeCallback.onVolumeLevel(packet.getContext(),
                                    AudioDataUtils.computeLevel(Arrays.copyOf(decoded, n)));
                        }
                    }
                    audioBuffer.cache(packet);
                }
                if (mixLen == 0) {
                    continue;
                }
                if (mixed == null || mixed.length != mixLen) {
                    mixed = new short[mixLen];
                    pcmBytes = new byte[mixLen * 2];
                }
                for (int i = 0; i < mixLen; i++) {
                    int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
                    mixed[i] = (short) v;
                    // 16-bit PCM, low byte first
                    pcmBytes[2 * i] = (byte) v;
                    pcmBytes[2 * i + 1] = (byte) (v >> 8);
                }
                audioTrack.write(pcmBytes, 0, pcmBytes.length);
                CodecManager.getInstance().setRenderData(mixed);
            }
            try {
                audioTrack.stop();
            } catch (IllegalStateException e) {
                MLog.e("stop audio track error", e);
            }
            audioTrack.release();
            MLog.d("AudioEngine player finish");
        }
    }
}
