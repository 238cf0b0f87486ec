/*
 * Receives recognition outcomes. Errors raised by SpeechRecognitionServiceImpl itself reach
 * onError on the main thread.
 */
package com.quadatra.speech.recognition.interfaces;

import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecognitionResult;

public interface RecognitionCallback {
    /**
     * 识别结果回调
     * @param recognitionResult：识别结果
     * @param <Result>：
     */
    public <Result extends RecognitionResult> void onResult(Result recognitionResult);

    /**
     * 识别失败回调
     * @param recognitionError
     */
    public void onError(RecognitionError recognitionError);
}
