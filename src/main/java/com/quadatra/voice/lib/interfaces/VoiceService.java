package com.quadatra.voice.lib.interfaces;

import android.content.Context;

import com.norletix.audio.interfaces.VolumeCallback;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * The real-time voice service of one protocol version. Results, notifications and status reach
 * the app through MessageDispatch.
 */
public interface VoiceService {

    void init(Context context, String appId, VoiceParam voiceParam);

    void release();

    <Msg extends BaseMessage> void sendMessage(Msg msg);

    /**
     * Starts sending the microphone to the room.
     */
    void startPush();

    void stopPush();

    /**
     * Starts playing the room's audio.
     */
    void startPull();

    void stopPull();

    /**
     * Starts playing one user's audio.
     */
    void startPull(String userId);

    void stopPull(String userId);

    void setVolumeCallback(VolumeCallback volumeCallback);
}
