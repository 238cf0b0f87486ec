/*
 * Recording service contract: start with a RecordParam and a RecordCallback, stop, and ask whether
 * recording is active.
 */
package com.quadatra.voice.lib.interfaces;

import com.quadatra.voice.lib.model.RecordParam;

public interface VoiceRecordService {

    void startVoiceRecord(RecordParam param, RecordCallback callback);

    void stopVoiceRecord();

    boolean isRecording();

}
