/*
 * Exposes one lazily created, process-wide SpeechRecognitionService that forwards each call to a
 * SpeechRecognitionServiceImpl built in the private constructor. init must come first, because it
 * hands the Context to CommonLib and supplies default SpeechParams when none are given.
 */
package com.quadatra.speech.recognition;

import android.content.Context;

import com.quadatra.speech.recognition.business.SpeechRecognitionServiceImpl;
import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.interfaces.SpeechRecognitionService;
import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.quadatra.speech.recognition.model.SpeechParams;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.MLog;

/**
 * SpeechRecognitionService的单例入口
 */

public class SpeechRecognitionLib implements SpeechRecognitionService {

  /**
   * volatile makes the double-checked lock in getInstance publish a fully constructed object to
   * other threads.
   */
  private volatile static SpeechRecognitionLib instance = null;

  private SpeechRecognitionLib() {
    MLog.setLogTag("SpeechRecognition");
    speechRecognitionService = new SpeechRecognitionServiceImpl();
  }

  public static SpeechRecognitionLib getInstance() {
    if (instance == null) {
      synchronized (SpeechRecognitionLib.class) {
        // Rechecked inside the lock because another thread may have created the instance between
        // the first check and acquiring the lock.
        if (instance == null) {
          instance = new SpeechRecognitionLib();
        }
      }
    }
    return instance;
  }

  /**
   * Has no initializer, so declaring it after the constructor does not overwrite the value the
   * constructor assigns.
   */
  private SpeechRecognitionService speechRecognitionService;

  @Override
  public void init(Context context, SpeechParams params) {
    CommonLib.getInstance().setContext(context);
    // A null params falls back to the builder's defaults rather than reaching the service.
    SpeechParams speechParams = params != null ? params : SpeechParams.create().builder();
    speechRecognitionService.init(context, speechParams);
  }

  @Override
  public void release() {
    speechRecognitionService.release();
  }

  @Override
  public void startGenderRecongnition(RecongnitionParam recongnitionParam, RecognitionCallback callback) {
    speechRecognitionService.startGenderRecongnition(recongnitionParam, callback);
  }

  @Override
  public void stopGenderRecongnition() {
    speechRecognitionService.stopGenderRecongnition();
  }
}
