/*
 * Records microphone audio, filters it through the native voice-activity check and runs gender
 * recognition each time enough voiced samples have gathered. Each result is posted to a
 * RecognitionCallback on the main thread. onStart opens the native engine, then sets up the
 * inherited recorder at SAMPLE_SIZE_IN_HZ_16000, with this object as both data and status
 * callback, before starting it. If the library fails to load, onStart posts an error and recording
 * never starts. onData fills a fixed 32768-sample buffer with voiced frames, and each full buffer
 * yields one result before the buffer is reused. onStop calls the parent's stop first and then
 * releases the engine.
 */
package com.quadatra.speech.recognition.task;

import android.os.Handler;
import android.os.Looper;

import com.quadatra.speech.recognition.constants.RecognitionConstants;
import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.model.GenderRecognitionResult;
import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioRecordTaskImpl;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;

import java.nio.ShortBuffer;

public class RecordRecognitonTask extends AudioRecordTaskImpl implements AudioDataCallback , AudioStatusCallback  {

    private RecongnitionParam recongnitionParam;
    private RecognitionCallback recognitionCallback;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is used both as the native engine frame size and as the capacity of the recognition
     * buffer, so each recognition call gets exactly this many voiced samples.
     */
    private int frameSize = 32768;
    /**
     * Created on the first PCM frame and reused afterwards; it is never reallocated.
     */
    private ShortBuffer recognitionDataBuffer;
    /**
     * Sized from the first frame's length, so later frames are assumed to have that same length.
     */
    private short[] tmpPcm;
    private RecognitonJniManager recognitonJniManager = new RecognitonJniManager();

    public RecordRecognitonTask(RecongnitionParam recongnitionParam, RecognitionCallback recognitionCallback) {
        this.recongnitionParam = recongnitionParam;
        this.recognitionCallback = recognitionCallback;
    }

    @Override
    protected void onStart() {
        recognitonJniManager.init(CommonLib.getInstance().getContext().getFilesDir().getPath()+ "/model.dat",frameSize);
        // Without the native library there is no engine: the failure is reported and the
        // microphone is not opened, so execute has nothing to loop over.
        if (!recognitonJniManager.isRecognitionValid()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (recognitionCallback != null) {
                        RecognitionError error = new RecognitionError();
                        error.setErrorCode(RecognitionConstants.ERROR_UNKOWN_ERROR_TYPE);
                        error.setErrorInfo("load gender library fail");
                        // recongnitionParam is read here without a check, so the constructor must
                        // have been given a non-null one.
                        error.setExt(recongnitionParam.getExt());
                        recognitionCallback.onError(error);
                    }
                }
            });
            return;
        }
        AudioParam audioParam = new AudioParam();
        audioParam.setSampleSizeInHz(AudioParam.SAMPLE_SIZE_IN_HZ_16000);
        setAudioParam(audioParam);
        setAudioStatusCallback(this);
        setAudioDataCallback(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        recognitonJniManager.release();
    }

    @Override
    public void onData(int type, Object data, int level) {
        switch (type) {
            // PCM data
            case AudioConstants.TYPE_SHORT_ARRAY: {
                short[] pcm = (short[]) data;
                if (recognitionDataBuffer == null) {
                    recognitionDataBuffer = ShortBuffer.allocate(frameSize);
                }
                if (tmpPcm == null) {
                    tmpPcm = new short[pcm.length];
                }
                //vad
                if (recognitonJniManager.gender_recognition_frame_vad(pcm, tmpPcm) == RecognitionConstants.VALID_PCM) {
                    int remainLen = recognitionDataBuffer.remaining();
                    // Only the part that fits is taken; the rest of the frame is discarded, not
                    // carried over. With 1000-sample frames, 32 frames leave 768 free slots, so
                    // the 33rd frame contributes 768 samples and loses 232.
                    if (remainLen < tmpPcm.length) {
                        recognitionDataBuffer.put(tmpPcm, 0, remainLen);
                    }else {
                        recognitionDataBuffer.put(tmpPcm);

                    }
                    if (recognitionDataBuffer.remaining() == 0) {
                        recognitionDataBuffer.flip();
                        // array() returns the whole backing array, which is full at this point, so
                        // the capacity is the sample count. Recognition runs on whichever thread
                        // delivers onData.
                        int recognitionResult = recognitonJniManager.gender_recognition_stream(recognitonJniManager.getHandler(null),recognitionDataBuffer.array(), recognitionDataBuffer.capacity(), getAudioParam().sampleSizeInHz);

                        MLog.i("recognitionResult : " + recognitionResult);

                        // The buffer is cleared before the result is built, so the next voiced
                        // frame starts filling from zero.
                        recognitionDataBuffer.clear();
                        final GenderRecognitionResult result = new GenderRecognitionResult();
                        result.setExt(recongnitionParam.getExt());
                        // Same mapping as RecognitionBaseTask.callBackResult: only man or woman
                        // counts as success.
                        switch (recognitionResult) {
                            case RecognitionConstants.GENDER_MAN:
                            case RecognitionConstants.GENDER_WOMAN:
                                result.setGender(recognitionResult);
                                result.setResult(RecognitionConstants.RECOGNITION_SUCCESS);
                                break;
                            default:
                                result.setGender(RecognitionConstants.GENDER_UNKOWN);
                                result.setResult(RecognitionConstants.RECOGNITION_FAIL);
                                break;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (recognitionCallback != null) {
                                    recognitionCallback.onResult(result);
                                }
                            }
                        });
                    }
                }
            }
            break;
            default:
                break;
        }

    }

    @Override
    public void onStatus(int status, String statusInfo, String extra) {
        MLog.i("status : " + status + ", statusInfo : " + statusInfo + " extra : " + extra);
        switch (status) {
            default:
                break;
        }
    }


    /**
     * The posted runnables read this field when they run, so the change also applies to results
     * already posted but not yet delivered.
     */
    public void setRecognitionCallback(RecognitionCallback recognitionCallback) {
        this.recognitionCallback = recognitionCallback;
    }


}
