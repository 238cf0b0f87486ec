/*
 * Base for recognition tasks that share one native gender-recognition engine and report to a
 * RecognitionCallback on the main thread. onStart opens the engine with model.dat from the app's
 * files directory, and onStop releases it, so subclasses that override them must call the super
 * versions. Subclasses pass a native result code to callBackResult, or a failure to callbackError.
 * Both build the outcome object and post delivery through a main-looper Handler, so callers may be
 * on any thread.
 */
package com.quadatra.speech.recognition.task;

import android.os.Handler;
import android.os.Looper;

import com.quadatra.speech.jni.SpeechRecognition;
import com.quadatra.speech.recognition.constants.RecognitionConstants;
import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.model.GenderRecognitionResult;
import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.task.BaseTask;

public abstract class RecognitionBaseTask  extends BaseTask {

    /**
     * Bound to the main looper, so every callback below is delivered on the UI thread whatever
     * thread produced it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected RecognitionCallback recognitionCallback;
    protected RecongnitionParam recongnitionParam;
    protected RecognitonJniManager recognitonJniManager = new RecognitonJniManager();

    @Override
    protected void onStart() {
        recognitonJniManager.init(CommonLib.getInstance().getContext().getFilesDir().getPath()+ "/model.dat",SpeechRecognition.minFrameSize);

    }


    @Override
    protected void onStop() {
        recognitonJniManager.release();
    }



    public RecognitionCallback getRecognitionCallback() {
        return recognitionCallback;
    }

    public void setRecognitionCallback(RecognitionCallback recognitionCallback) {
        this.recognitionCallback = recognitionCallback;
    }

    public RecongnitionParam getRecongnitionParam() {
        return recongnitionParam;
    }

    public void setRecongnitionParam(RecongnitionParam recongnitionParam) {
        this.recongnitionParam = recongnitionParam;
    }

    /**
     * recongnitionParam must be set before this is called, since its ext is read without a null
     * check. Only GENDER_MAN and GENDER_WOMAN count as success; any other code, including error
     * values from the engine, becomes GENDER_UNKOWN with RECOGNITION_FAIL.
     */
    protected void callBackResult(int recognitionResult){
        final GenderRecognitionResult result = new GenderRecognitionResult();
        result.setExt(recongnitionParam.getExt());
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
                // The field is read when the runnable runs, so a callback cleared or replaced
                // after posting changes who receives this result.
                if (recognitionCallback != null) {
                    recognitionCallback.onResult(result);
                }
            }
        });
    }

    /**
     * Unlike callBackResult, the callback is fixed by the caller at posting time, and a null param
     * only leaves ext unset.
     */
    protected void callbackError( final int errorCode,final String errorInfo ,final RecognitionCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    RecognitionError recognitionError = new RecognitionError();
                    recognitionError.setErrorCode(errorCode);
                    recognitionError.setErrorInfo(errorInfo);
                    if (recongnitionParam != null) {
                        recognitionError.setExt(recongnitionParam.getExt());
                    }
                    callback.onError(recognitionError);
                }
            }
        });
    }



}
