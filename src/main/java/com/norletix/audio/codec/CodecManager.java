/*
 * Keeps one shared codec, built on a JNI bridge, and a native encoder handle and decoder handle
 * per user id. The caller must call setJniSoName and setCodecJni, and optionally setCodecParam,
 * before init(). init() then builds the codec, loads the native library, pushes the parameters and
 * initializes the codec. Handles are opened per user, either with an explicit format or with the
 * format in codecParam. encode and decode look up that user's handle and format, and return -1
 * when no handle is open. release() destroys every handle and then the codec. Echo cancellation
 * and voice activity calls pass straight through to the codec.
 */
package com.norletix.audio.codec;

import static com.norletix.audio.model.AudioParam.AUDIO_FORMAT_AMR;
import static com.norletix.audio.model.AudioParam.AUDIO_FORMAT_OPUS;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.handler.AudioCodecImpl;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.codec.interfaces.ICodec;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CodecManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to every thread that reads it.
     */
    private static volatile CodecManager instance = null;

    private String jniSoName;

    /**
     * Each handle map has a matching format map, both keyed by user id. The format recorded when a
     * handle was opened is passed back on every encode, decode and destroy call for that handle.
     */
    private Map<String, Long> encodeHandles = new ConcurrentHashMap<>();
    private Map<String, Integer> encodeFormats = new ConcurrentHashMap<>();
    private Map<String, Long> decodeHandles = new ConcurrentHashMap<>();
    private Map<String, Integer> decodeFormats = new ConcurrentHashMap<>();

    private CodecJni codecJni;

    private ICodec<short[], byte[]> codec;
    /**
     * Replaced wholesale by setCodecParam; init reads level from it and the open methods without a
     * type read audioCodeFormat from it.
     */
    private CodecParam codecParam = new CodecParam();

    private CodecManager(){

    }

    /**
     * 单例获取
     * @return
     */
    public static CodecManager getInstance(){
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two racing threads from both constructing one.
        if(instance == null){
            synchronized (CodecManager.class){
                if(instance == null){
                    instance = new CodecManager();
                }
            }
        }

        return instance;
    }

    /**
     * 音频编码参数
     * @return
     */
    public CodecParam getCodecParam() {
        return codecParam;
    }

    /**
     * 音频编码参数
     * @param codecParam
     */
    public void setCodecParam(CodecParam codecParam) {
        this.codecParam = codecParam;
    }

    public void setCodecJni(CodecJni codecJni) {
        this.codecJni = codecJni;
    }

    /**
     * 加载软件库名称
     * @param jniSoName
     */
    public void setJniSoName(String jniSoName) {
        this.jniSoName = jniSoName;
    }

    /**
     * 按照当前的编码参数初始化
     */
    public void init(){
    	MLog.i("CodecManager  init");
        if(TextUtils.isEmpty(jniSoName)){
            throw new RuntimeException("jniSoName is empty ,please set first");
        }

        // amrPerBuffer is derived from level and written into the parameters before
        // codec.setParams, so the codec receives the derived value.
        codecParam.amrPerBuffer = Pcm2AmrRateLevel.getBytesPer100Ms(codecParam.level);
        if(codecJni == null){
            throw new RuntimeException("codecJni == null ,please set first");
        }

        codec = new AudioCodecImpl(codecJni);
        // The library is loaded after the codec object is built but before any parameters are
        // pushed or the codec is initialized.
        loadSo();
        codec.setParams(codecParam);
        codec.init();
    }

    /**
     * 加载软件库
     */
    private void loadSo() {
        try {
            System.loadLibrary(jniSoName);
        } catch (UnsatisfiedLinkError e) {
            // A missing library is only logged, so init still goes on to setParams and init.
            e.printStackTrace();
            MLog.e("loadSo erro " + e);
        }
    }

    /**
     * 音频编解码资源释放
     */
    public void release(){
    	MLog.i("CodecManager  release");
        // Decoders and encoders are destroyed through codec before codec.release runs.
        closeAllDecode();
        closeAllEncode();
        codec.release();
    }

    public void setAgc(int level, int gain) {
        // Before init there is no codec, and the call is ignored.
        if (codec != null) {
            codec.setAgc(level, gain);
        }
    }

    /**
     * 音频编码
     * @param userId
     * @param input
     * @param output
     * @param numsample
     * @return
     */
    public int encode(String userId, short[] input, byte[] output, int numsample) {
        // Returns -1 when this user has no open encoder; otherwise passes the handle together with
        // the format it was opened with.
        if (encodeHandles.get(userId) != null) {
            return codec.encoder(encodeHandles.get(userId),
                    encodeFormats.get(userId), input, output, numsample);
        }
        return -1;
    }

    /**
     * 音频编码
     * @param userId
     * @param input
     * @param output
     * @return
     */
    public int encode(String userId, short[] input, byte[] output) {
        if (encodeHandles.get(userId) != null) {
            return codec.encoder(encodeHandles.get(userId),
                    encodeFormats.get(userId), input, output);
        }
        return -1;
    }

    /**
     * 音频解码
     * @param userId
     * @param input
     * @param output
     * @return
     */
    public synchronized int decode(String userId, byte[] input, short[] output) {
        // -1 means no decoder is open for this user. decode, closeDecodeHandler and closeAllDecode
        // share the instance lock, so a handle cannot be destroyed while it is decoding.
        int frameSize = -1;
        if (decodeHandles.get(userId) != null) {
            frameSize = codec.decode(decodeHandles.get(userId),
                    decodeFormats.get(userId), input, output);
        }
        return frameSize;
    }

    /**
     * 启动音频编码
     * @param userId
     */
    public void openEncodeHandler(String userId) {
        // Any audioCodeFormat other than OPUS (0) or AMR (1) opens nothing, and later encode calls
        // for this user return -1.
        switch (codecParam.audioCodeFormat) {
            case AUDIO_FORMAT_OPUS:
                openEncodeHandler(userId,AUDIO_FORMAT_OPUS);
                break;
            case AUDIO_FORMAT_AMR:
                openEncodeHandler(userId,AUDIO_FORMAT_AMR);
                break;
            default:
                break;
        }
    }

    /**
     * 启动音频编码
     * @param userId
     * @param type
     */
    public void openEncodeHandler(String userId,int type) {
        // Only the first open for a user creates a handle; a repeat open, even with another type,
        // keeps the existing handle and format.
        if (encodeHandles.get(userId) == null) {
            encodeHandles.put(userId, codec.createEncodeHandle(type));
            encodeFormats.put(userId, type);
        }
    }

    /**
     * Same once-per-user rule; useMode is only forwarded to createEncodeHandle.
     */
    public void openEncodeHandler(String userId, int type, int useMode) {
        if (encodeHandles.get(userId) == null) {
            encodeHandles.put(userId, codec.createEncodeHandle(type,useMode));
            encodeFormats.put(userId, type);
        }
    }

    /**
     * 打开音频解码
     * @param userId
     */
    public void openDecodeHandler(String userId) {
        switch (codecParam.audioCodeFormat) {
            case AUDIO_FORMAT_OPUS:
                openDecodeHandler(userId,AUDIO_FORMAT_OPUS);
                break;
            case AUDIO_FORMAT_AMR:
                openDecodeHandler(userId,AUDIO_FORMAT_AMR);
                break;
            default:
                break;
        }
    }

    /**
     * 打开音频解码
     * @param userId
     * @param type
     */
    public void openDecodeHandler(String userId, int type) {
        if (decodeHandles.get(userId) == null) {
            decodeHandles.put(userId, codec.createDecodeHandle(type));
            decodeFormats.put(userId, type);
        }
    }

    /**
     * 关闭音频编码
     * @param userId
     */
    public void closeEncodeHandler(String userId) {
        if (encodeHandles.get(userId) != null) {
            // The handle is removed first; its format entry stays and supplies the format to
            // destroyEncodeHandle.
            long encodeHandler = encodeHandles.remove(userId);
            codec.destroyEncodeHandle(encodeHandler,encodeFormats.get(userId));
        }
    }

    /**
     * 关闭音频解码
     * @param userId
     */
    public synchronized void closeDecodeHandler(String userId) {
        if (decodeHandles.get(userId) != null) {
            long decodeHandler = decodeHandles.remove(userId);
            codec.destroyDecodeHandle(decodeHandler,decodeFormats.get(userId));
        }
    }

    /**
     * 关闭所有的音频解码
     */
    public synchronized void closeAllDecode() {
        // Each handle is destroyed with the format recorded for its user, and the handle map is
        // cleared afterwards.
        for (Map.Entry<String, Long> entry : decodeHandles.entrySet()) {
            codec.destroyDecodeHandle(entry.getValue(),decodeFormats.get(entry.getKey()));
        }
        decodeHandles.clear();
    }

    /**
     * 关闭所有的音频编码
     */
    public void closeAllEncode() {
        for (Map.Entry<String, Long> entry : encodeHandles.entrySet()) {
            codec.destroyEncodeHandle(entry.getValue(),encodeFormats.get(entry.getKey()));
        }
        encodeHandles.clear();
    }

    /**
     * 声音回声消除播放数据
     * @param data
     */
    public void setRenderData(short[] data) {
        // Supplies the audio being played, used by echoCancellation on captured data; requires
        // init to have run.
        codec.setRenderData(data);
    }

    /**
     * 获取本地数据回声消除
     * @param data
     * @return
     */
    public short[] echoCancellation(short[] data) {
        return codec.echoCancellation(data);
    }

    /**
     * 有效录音计算
     * @param data
     * @param samplingRate
     * @return
     */
    public int vadActiveVoiceRun(short[] data, int samplingRate) {
        // The result is whatever the codec's voice activity check returns for this buffer at the
        // given rate.
        return codec.vadActiveVoiceRun(data, samplingRate);
    }

}
