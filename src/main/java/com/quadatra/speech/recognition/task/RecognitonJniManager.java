/*
 * Wraps the native SpeechRecognition binding for gender recognition and tracks whether its library
 * loaded and whether an engine handle is open. init loads the gender library and opens an engine
 * at AudioParam.SAMPLE_SIZE_IN_HZ_16000 with the given model and frame size; release closes it.
 * The remaining methods forward straight to the native object, so they need init to have created
 * it first. The frame VAD uses the stored handle and the stream call takes a handle argument. The
 * file, wave and resample helpers do not use the engine handle.
 */
package com.quadatra.speech.recognition.task;

import com.quadatra.speech.jni.SpeechRecognition;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioParam;

public class RecognitonJniManager {

    /**
     * -1 marks that no engine is open; volatile so a value set on one thread is seen by others.
     */
    private volatile long speechRecognitionHandle = -1l;

    private SpeechRecognition speechRecognition;

    private boolean loadSoFlag = false;


    public boolean isRecognitionValid() {
        return loadSoFlag;
    }

    public void init(String modelFilePath, int frameSize){
        try {
            System.loadLibrary("gender");
            // The flag is set before the engine is opened so that an UnsatisfiedLinkError from the
            // native init call also clears it in the catch.
            loadSoFlag = true;
            initRecognition(modelFilePath, frameSize);
        }catch (UnsatisfiedLinkError e){
            loadSoFlag = false;
            e.printStackTrace();
            MLog.e("loadSo erro ", e);
        }
    }

    public void release(){
        releaseRecognition();
    }

    private void  initRecognition(String modelFilePath, int frameSize) {
        if (speechRecognition == null) {
            speechRecognition = new SpeechRecognition();
        }
        // A handle is opened only when none is open, so repeated init calls reuse the first engine
        // until release.
        if (speechRecognitionHandle == -1l) {
            speechRecognitionHandle = speechRecognition.gender_recognition_init(AudioParam.SAMPLE_SIZE_IN_HZ_16000, frameSize, modelFilePath);
            MLog.i("initRecognition  handle :" + speechRecognitionHandle);
        }
    }

    private void releaseRecognition() {
        if (speechRecognition == null || speechRecognitionHandle == -1) {
            return;
        }
        MLog.i("releaseRecognition  handle :" + speechRecognitionHandle);
        speechRecognition.gender_recognition_close(speechRecognitionHandle);
        // Resetting lets a later init open a new engine and turns a second release into a no-op.
        speechRecognitionHandle = -1l;
    }

    /**
     * The name argument is ignored; the single stored handle is returned.
     */
    public long getHandler(String name){
        return speechRecognitionHandle;
    }

    public int gender_recognition_frame_vad(short[] pcmIn, short[] pcmOut) {
        return speechRecognition.gender_recognition_frame_vad(speechRecognitionHandle, pcmIn, pcmOut);
    }

    public int gender_recognition_wave_write(short[] pcmIn, int pcmInLen, short[] pcmWave, int sampleRate) {
        return speechRecognition.gender_recognition_wave_write(pcmIn, pcmInLen, pcmWave, sampleRate);
    }

    public int gender_wave_readheader(String waveFilePath, int[] param) {
        return speechRecognition.gender_wave_readheader(waveFilePath, param);
    }

    public int gender_wave_writeheader(String waveFilePath, int sampleRate, int channels, int dataSize) {
        return speechRecognition.gender_wave_writeheader(waveFilePath, sampleRate, channels, dataSize);
    }

    public int gender_recognition_file(String waveFile) {
        return speechRecognition.gender_recognition_file(waveFile);
    }

    public int gender_recognition_stream(long handle, short[] pcmInData, int pcmInDataLen, int sampleRate) {
        // The sampleRate argument is not forwarded; the native call receives only the handle, the
        // data and the length.
        return speechRecognition.gender_recognition_stream(handle, pcmInData, pcmInDataLen);
    }

    public long gender_resample_init(int in_rate, int out_rate) {
        return speechRecognition.gender_resample_init(in_rate, out_rate);
    }

    public void gender_resample_close(long handle) {
        speechRecognition.gender_resample_close(handle);
    }

    public int gender_resample_run(long handle, short[] in, int in_len, short[] out) {
        // Maps to the native gender_resample_do.
        return speechRecognition.gender_resample_do(handle, in, in_len, out);
    }
}
