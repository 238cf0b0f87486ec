/*
 * Contract for a gender recognition service: init prepares resources, start runs one request and
 * reports through RecognitionCallback, stop cancels it, and release ends everything.
 */
package com.quadatra.speech.recognition.interfaces;

import android.content.Context;

import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.quadatra.speech.recognition.model.SpeechParams;

public interface SpeechRecognitionService {

    public void init(Context applicationContext, SpeechParams params);

    public void release();

    public void startGenderRecongnition(RecongnitionParam recongnitionParam, RecognitionCallback callback);

    public void stopGenderRecongnition();

}
