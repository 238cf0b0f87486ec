/*
 * Callback contract for one recording session: start and error both receive the RecordParam in
 * use, and finish delivers a VoiceFileInfo.
 */
package com.quadatra.voice.lib.interfaces;

import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;

public interface RecordCallback {

    void onStart(RecordParam recordParam);

    void onVolume(int volumes, float seconds);

    void onFinish(VoiceFileInfo voiceFileInfo);

    /**
     * 录音错误时回调
     */
    void onError(int code, String msg, RecordParam recordParam);

}
