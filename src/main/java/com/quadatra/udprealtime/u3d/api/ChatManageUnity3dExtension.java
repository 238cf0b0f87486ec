/*
 * Exposes the QuadaTraLib voice and chat functions to a Unity game. Unity calls the public
 * methods, which turn their arguments into library requests (Login, Logout, MicReq, MultiMessage,
 * MicQueryList) or into voice-file service calls. Results come back through the MessageCallback
 * and VolumeCallback methods and through the record and play callbacks, and each result is sent to
 * Unity. ChatSDKInit must run first, because it sets the Unity object name every reply uses and
 * registers this instance for messages. ChatSDKLogin then stores userId and roomId in the shared
 * Info, which logout, sendMessage, micAtion and onVolumeLevel read back.
 */
package com.quadatra.udprealtime.u3d.api;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.quadatra.udprealtime.u3d.api.mode.Info;
import com.quadatra.udprealtime.u3d.api.mode.MicQueryListResp;
import com.quadatra.udprealtime.u3d.api.mode.UnityMessageNotity;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.MicInfo;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.Login;
import com.quadatra.voice.lib.model.msg.LoginNotify;
import com.quadatra.voice.lib.model.msg.LoginRes;
import com.quadatra.voice.lib.model.msg.Logout;
import com.quadatra.voice.lib.model.msg.LogoutNotify;
import com.quadatra.voice.lib.model.msg.LogoutRes;
import com.quadatra.voice.lib.model.msg.MicQueryList;
import com.quadatra.voice.lib.model.msg.MicQueryListRes;
import com.quadatra.voice.lib.model.msg.MicReq;
import com.quadatra.voice.lib.model.msg.MicReqRes;
import com.quadatra.voice.lib.model.msg.MultiMessage;
import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.norletix.audio.interfaces.VolumeCallback;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Bridges QuadaTraLib to Unity. Each result and notification becomes a JSON string sent through
 * UnitySendMessage to the game object named in ChatSDKInit.
 */
public class ChatManageUnity3dExtension implements MessageCallback, VolumeCallback {
    /**
     * Each value is the name of a handler method on the Unity object that UnitySendMessage calls,
     * so a value here must match that handler's name on the Unity side.
     */
    private final String RESP_METHOD_METHOD_onSDKInitDidFinish = "onSDKInitDidFinish";
    private final String RESP_METHOD_METHOD_onLoginResp = "onLoginResp";
    private final String RESP_METHOD_METHOD_onLogoutResp = "onLogoutResp";
    private final String RESP_METHOD_METHOD_onChatMicResp = "onChatMicResp";
    private final String RESP_METHOD_METHOD_onSendRealTimeVoiceMessageError = "onSendRealTimeVoiceMessageError";
    private final String RESP_METHOD_METHOD_onSendTextMessageResp = "onSendTextMessageResp";
    private final String RESP_METHOD_METHOD_onTextMessageNotify = "onTextMessageNotify";
    private final String RESP_METHOD_METHOD_onUploadVoiceResp = "onUploadVoiceResp";
    private final String RESP_METHOD_METHOD_onRecognizeResp = "onRecognizeResp";
    private final String RESP_METHOD_METHOD_onRecordCompleteNotify = "onRecordCompleteNotify";
    private final String RESP_METHOD_METHOD_onPlayAudioCompleteNotify = "onPlayAudioCompleteNotify";
    private final String RESP_METHOD_METHOD_onReconnectSuccess = "onReconnectSuccess";
    private final String RESP_METHOD_METHOD_onLoginNotify = "onLoginNotify";
    private final String RESP_METHOD_METHOD_onLogoutNotify = "onLogoutNotify";
    /**
     * Level updates from both playback methods use this name, and recording levels use the next
     * one.
     */
    private final String RESP_METHOD_METHOD_PlayMeteringPeakPower = "AudioToolsPlayMeteringPeakPowerNotify";
    private final String RESP_METHOD_METHOD_RecorderMeteringPeakPower = "AudioToolsRecorderMeteringPeakPowerNotify";
    private final String RESP_METHOD_METHOD_onMicQueryListResp = "onMicQueryListResp";

    private String TAG = "Unity_android";
    private VoiceParam voiceParam;
    private String gameObjectName;
    /**
     * Session ids that every request builder reads: appId and env are set in ChatSDKInit, and
     * roomId and userId in ChatSDKLogin.
     */
    private Info info = new Info();
    private static ChatManageUnity3dExtension chatManageUnity3dExtension;
    private Handler mHandler;
    /**
     * Creates one shared instance on the first call and returns it afterwards. The public
     * constructor can still make other instances, and those do not share this one's Info or
     * gameObjectName.
     */
    public static ChatManageUnity3dExtension Instance() {
        if (chatManageUnity3dExtension == null) {
            chatManageUnity3dExtension = new ChatManageUnity3dExtension();
            Log.d("Unity_android","chatManageUnity3dExtension aleard new");
        }
        return chatManageUnity3dExtension;
    }

    public ChatManageUnity3dExtension() {
        TAG = "Unity_android";
        Log.i(TAG, "ChatManageUnity3dExtension");
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Maps null to an empty string, so the JSON built around the value gets "" instead of the text
     * null. Every other value, including an empty string, passes through unchanged.
     */
    private String getCvString(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }

    //初始化
    public void ChatSDKInit(int env, String appId, int iplayMode, String gameCallbackName) {
        TAG = "Unity_android";
        gameObjectName = gameCallbackName;
        // Swaps the environment codes 0 and 1 coming from Unity, so 0 reaches Info and VoiceParam
        // as 1 and 1 reaches them as 0. Any other value passes unchanged.
        if (0 == env) {
            env = 1;
        } else if (1 == env) {
            env = 0;
        }
        Log.i(TAG, "ChatSDKInit: env=" + env + ",appId=" + appId + ", mPlayModeV=" + iplayMode + ", gameObjectName=" + gameObjectName);
        info.setAppId(appId);
        info.setEnv(env);
        VoiceParam.Builder builder = VoiceParam.create();
        // Only mode 0 selects the voice-call stream; every other value, not just 1, selects the
        // music stream.
        if (iplayMode == 0) {  //通话模式
            builder.setStreamType(AudioManager.STREAM_VOICE_CALL);
        } else {
            builder.setStreamType(AudioManager.STREAM_MUSIC);
        }
        voiceParam = builder.setEnv(info.getEnv()).builder();

        // The callback is registered before init, so any status that init reports through onStatus
        // already finds this listener.
        QuadaTraLib.getInstance().addMessageCallback(this);
        QuadaTraLib.getInstance().init(UnityPlayer.currentActivity, appId, voiceParam);
    }

    //登陆
    public void ChatSDKLogin(String userId, String roomId) {
        Log.i(TAG, "ChatSDKLogin: userId=" + userId + ",roomId=" + roomId + ",appId=" + info.getAppId());
        // Info is updated before the request is sent, so logout, sendMessage and micAtion use
        // these ids even if the login reply later reports failure.
        info.setRoomId(roomId);
        info.setUserId(userId);
        Login login = new Login();
        login.setAppId(info.getAppId());
        login.setRoomId(roomId);
        login.setUserId(userId);
        QuadaTraLib.getInstance().sendMessage(login);
        // Level updates reach onVolumeLevel only after the first login. That method compares each
        // level's userId with the userId saved above.
        QuadaTraLib.getInstance().setVolumeCallback(this);
    }


    //登出房间
    public void logout() {
        Log.i(TAG, "logout: : userId=" + info.getUserId() + ",roomId=" + info.getRoomId() + ",appId=" + info.getAppId());
        Logout logout = new Logout();
        logout.setAppId(info.getAppId());
        logout.setRoomId(info.getRoomId());
        logout.setUserId(info.getUserId());
        QuadaTraLib.getInstance().sendMessage(logout);
    }

    //释放
    public void Release() {
        Log.i(TAG, "Release");
        // The callback is removed before release, so this instance stops receiving messages before
        // the library shuts down.
        QuadaTraLib.getInstance().removeMessageCallback(this);
        QuadaTraLib.getInstance().release();
    }

    //开始录音
    public void startRecord(int iMode, boolean isGender, String gameParam) {
        Log.i(TAG, "startRecord: mode=" + iMode + ",genderRecognitionFlag=" + isGender + ",ext1=" + gameParam);
        // Unity mode 1 maps to upload and mode 2 to upload with recognition. Mode 3 and any other
        // value keep the default mode.
        int mode = VoiceConstant.RECORD_MODE_DEFAULT;
        if (iMode == 1) {
            mode = VoiceConstant.RECORD_MODE_UPLOAD;
        } else if (iMode == 2) {
            mode = VoiceConstant.RECORD_MODE_UPLOAD_DISCERN;
        } else if (iMode == 3) {
            mode = VoiceConstant.RECORD_MODE_DEFAULT;
        }
        RecordParam recordParam = RecordParam.create()
                .setMode(mode)
                .setFileId(String.valueOf(System.currentTimeMillis()))
                .setGenderRecognitionFlag(isGender) //设置是否开启声音性别识别,
                .setExt1(gameParam)   //用户自定义附加信息 1
                .builder();
        QuadaTraLib.getInstance().getVoiceFileService().startVoiceRecord(recordParam, new RecordCallback() {   //通过 RecordParam 开始录制语音
            @Override
            public void onStart(RecordParam param) {
                Log.i(TAG, "startRecord: onStart=" + DataJsonTranslation.objectToJson(param));
            }

            @Override
            public void onFinish(final VoiceFileInfo voiceFileInfo) {
                Log.i(TAG, "startRecord: onFinish=" + DataJsonTranslation.objectToJson(voiceFileInfo));

                // On success Unity gets three messages, in this order: record complete, upload and
                // recognize, all built from the same VoiceFileInfo. In each one result is 0 and
                // msg is a single space. The duration is cast to int before it is written.
                String recordCallBack = "{\"result\":" + 0 + ",\"msg\":\"" + " " + "\",\"filePath\":\"" + getCvString(voiceFileInfo.getFilePath()) + "\",\"voiceDuration\":" + (int) voiceFileInfo.getDuration() + ",\"ext1\":\"" + getCvString(voiceFileInfo.getExt1()) + "\"}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onRecordCompleteNotify, recordCallBack);

                String uploadCallBack = "{\"result\":" + 0 + ",\"msg\":\"" + " " + "\",\"voiceUrl\":\"" + getCvString(voiceFileInfo.getUrl()) + "\",\"ext1\":\"" + getCvString(voiceFileInfo.getExt1()) + "\",\"gender\":" + voiceFileInfo.getGender() + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onUploadVoiceResp, uploadCallBack);

                // Only text goes through objectToJson. No quotes are written around it here, so
                // objectToJson supplies them. The other string fields are placed between literal
                // quotes as they are.
                String RecognizeCallBack = "{\"result\":" + 0 + ",\"msg\":\"" + " " + "\",\"text\":" + DataJsonTranslation.objectToJson(getCvString(voiceFileInfo.getText())) + ",\"voiceUrl\":\"" + getCvString(voiceFileInfo.getUrl()) + "\",\"ext1\":\"" + getCvString(voiceFileInfo.getExt1()) + "\",\"gender\":" + voiceFileInfo.getGender() + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onRecognizeResp, RecognizeCallBack);
            }

            @Override
            public void onError(int errorCode, String errorInfo, RecordParam param) {
                Log.e(TAG, "startRecord: onError:" + "errorCode=" + errorCode + ", errorInfo=" + errorInfo);

                // On error, Unity gets only onRecordCompleteNotify and no upload or recognize
                // message. errorInfo goes in as a JSON string, and a null shows as the text null.
                String recordErrorCallBack = "{\"result\":" + errorCode + ",\"msg\":" + DataJsonTranslation.objectToJson(String.valueOf(errorInfo)) + ",\"filePath\":\"" + getCvString(param.getFilePath()) + "\",\"ext1\":\"" + getCvString(param.getExt1()) + "\"}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onRecordCompleteNotify, recordErrorCallBack);
            }

            @Override
            public void onVolume(int time, float volume) {
                // The recorder reports a single volume figure, which is sent as both peakPower and
                // avgPower.
                String recordVolume = "{\"peakPower\":" + volume + ",\"avgPower\":" + volume + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_RecorderMeteringPeakPower, recordVolume);
            }
        });
    }

    //停止录音
    public void stopRecord() {
        Log.i(TAG, "stopRecord");
        QuadaTraLib.getInstance().getVoiceFileService().stopVoiceRecord();
    }

    //是否正在播放语音
    public boolean isPlaying() {
        boolean isPlay = QuadaTraLib.getInstance().getVoiceFileService().isPlaying();
        Log.i(TAG, "isPlaying=" + isPlay);
        return isPlay;
    }

    //是否正在录音
    public boolean isRecording() {
        boolean isRecord = QuadaTraLib.getInstance().getVoiceFileService().isRecording();
        Log.i(TAG, "isRecording=" + isRecord);
        return isRecord;
    }

    //开始播放语音
    public void startPlayVoice(String url) {
        Log.i(TAG, "startPlayVoice: filePath=" + url);
        // Both finish and error go to onPlayAudioCompleteNotify, and Unity tells them apart by
        // result: 0 on finish, the error code on error.
        QuadaTraLib.getInstance().getVoiceFileService().startPlayVoice(url, new PlayCallback() {
            @Override
            public void onStart() {
                Log.i(TAG, "startPlayVoice: onStart");
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "startPlayVoice: onFinish");
                // playSequenceId is taken from the clock at the moment playback finishes; it is
                // not an id carried from the request.
                String PlayVoiceCallBack = "{\"result\":" + 0 + ",\"msg\":\"" + " " + "\",\"playSequenceId\":" + (int) System.currentTimeMillis() + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onPlayAudioCompleteNotify, PlayVoiceCallBack);
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                Log.e(TAG, "startPlayVoice: onError:" + "errorCode=" + errorCode + ", errorInfo=" + errorInfo);
                String PlayVoiceErrorCallBack = "{\"result\":" + errorCode + ",\"msg\":" + DataJsonTranslation.objectToJson(String.valueOf(errorInfo)) + ",\"playSequenceId\":" + (int) System.currentTimeMillis() + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onPlayAudioCompleteNotify, PlayVoiceErrorCallBack);
            }

            @Override
            public void onVolume(int time, float db) {
                String playVolume = "{\"peakPower\":" + db + ",\"avgPower\":" + db + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_PlayMeteringPeakPower, playVolume);
            }
        });
    }

    /**
     * Sends the same messages to Unity as startPlayVoice, but through the library's by-URL call
     * with null as its second argument. Unlike its neighbours, this method is package-private.
     */
    void startPlayVoiceByUrl(String url) {
        Log.i(TAG, "startPlayVoiceByUrl: url=" + url);
        QuadaTraLib.getInstance().getVoiceFileService().startPlayVoiceByUrl(url, null, new PlayCallback() {
            @Override
            public void onStart() {
                Log.i(TAG, "startPlayVoiceByUrl: onStart");
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "startPlayVoiceByUrl: onFinish");
                String PlayVoiceCallBack = "{\"result\":" + 0 + ",\"msg\":\"" + " " + "\",\"playSequenceId\":" + (int) System.currentTimeMillis() + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onPlayAudioCompleteNotify, PlayVoiceCallBack);
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                Log.e(TAG, "startPlayVoiceByUrl: onError:" + "errorCode=" + errorCode + ", errorInfo=" + errorInfo);
                String PlayVoiceErrorCallBack = "{\"result\":" + errorCode + ",\"msg\":" + DataJsonTranslation.objectToJson(String.valueOf(errorInfo)) + ",\"playSequenceId\":" + (int) System.currentTimeMillis() + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onPlayAudioCompleteNotify, PlayVoiceErrorCallBack);
            }

            @Override
            public void onVolume(int time, float db) {
                String playVolume = "{\"peakPower\":" + db + ",\"avgPower\":" + db + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_PlayMeteringPeakPower, playVolume);
            }
        });
    }

    //停止播放语音
    public void stopPlayVoice() {
        Log.i(TAG, "stopPlayVoice");
        QuadaTraLib.getInstance().getVoiceFileService().stopPlayVoice();
    }

    /**
     * msgType 1 sends text, 2 sends a voice URL and 3 sends both, and any field a type does not
     * use is set to an empty string. Any other msgType builds the message but sends nothing, so
     * Unity gets no reply. The send result arrives in onSend under code 18.
     */
    public void sendMessage(String text, String url, int msgType, String ext2) {
        Log.i(TAG, "sendMessage: getAppId=" + info.getAppId() + ",getRoomId=" + info.getRoomId() + ",getUserId=" + info.getUserId() + ",text=" + text + ",url=" + url + ",msgType=" + msgType);

        MultiMessage sendMultiMessageReq = new MultiMessage();
        sendMultiMessageReq.setRoomId(info.getRoomId());
        sendMultiMessageReq.setUserId(info.getUserId());
        sendMultiMessageReq.setAppId(info.getAppId());
        sendMultiMessageReq.setExt2(getCvString(ext2));
        switch (msgType) {
            case 1://文字
                sendMultiMessageReq.setMsgType(VoiceConstant.MSG_TYPE_TEXT);
                sendMultiMessageReq.setTextMsg(getCvString(text));
                sendMultiMessageReq.setVoiceUrl("");
                QuadaTraLib.getInstance().sendMessage(sendMultiMessageReq);
                break;
            case 2://语音
                sendMultiMessageReq.setMsgType(VoiceConstant.MSG_TYPE_AUDIO_RECORD);
                sendMultiMessageReq.setTextMsg("");
                sendMultiMessageReq.setVoiceUrl(getCvString(url));
                QuadaTraLib.getInstance().sendMessage(sendMultiMessageReq);
                break;
            case 3://文字语音复合
                sendMultiMessageReq.setMsgType(VoiceConstant.MSG_TYPE_TEXT_AND_AUDIO_RECORD);
                sendMultiMessageReq.setTextMsg(getCvString(text));
                sendMultiMessageReq.setVoiceUrl(getCvString(url));
                QuadaTraLib.getInstance().sendMessage(sendMultiMessageReq);
                break;
            default:
                break;
        }
    }

    //开麦闭麦
    public void ChatMic(boolean onoff) {
        Log.i(TAG, "ChatMic: OnOff=" + onoff);
        // Exactly one branch runs: true sends MIC_TYPE_UP and false sends MIC_TYPE_DOWN. The reply
        // arrives in onMessage case 6.
        if (onoff) {
            micAtion(VoiceConstant.MIC_TYPE_UP);
        }
        if (!onoff) {
            micAtion(VoiceConstant.MIC_TYPE_DOWN);
        }
    }


    /**
     * Takes all three ids from Info, so it depends on ChatSDKLogin having stored them.
     */
    private void micAtion(byte type) {
        MicReq micReq = new MicReq();
        micReq.setMicType(type);
        micReq.setAppId(info.getAppId());
        micReq.setRoomId(info.getRoomId());
        micReq.setUserId(info.getUserId());
        QuadaTraLib.getInstance().sendMessage(micReq);
    }

    /***
     * 设置推流暂停后,是否暂停播放
     * @param isPause
     */
    public void setPausePlayRealAudio(boolean isPause) {
        Log.i(TAG, "setPausePlayRealAudio: isPause=" + isPause);
        // true calls the no-argument stopPull and false calls the no-argument startPull, unlike
        // the per-user overloads below.
        if (isPause) {
            QuadaTraLib.getInstance().stopPull();
        }
        if (!isPause) {
            QuadaTraLib.getInstance().startPull();
        }
    }


    public void startPull(String userId) {
        Log.i(TAG, "startPull: userId=" + userId);
        QuadaTraLib.getInstance().startPull(userId);
    }

    public void stopPull(String userId) {
        Log.i(TAG, "stopPull: userId=" + userId);
        QuadaTraLib.getInstance().stopPull(userId);
    }

    /**
     * The request sets no appId, roomId or userId. The list arrives in onMessage case 16.
     */
    public void micQueryList() {
        Log.i(TAG, "micQueryList");
        MicQueryList micQueryList = new MicQueryList();
        QuadaTraLib.getInstance().sendMessage(micQueryList);
    }

    @Override
    public void onError(int type, Object body) {
        String info = DataJsonTranslation.objectToJson(body);
        Log.i(TAG, "onError=== errorCode : " + type + " info : " + info);
    }


    /**
     * Dispatches on msgCode: 2 is the login reply, 4 the logout reply, 6 the mic reply, 16 the mic
     * list, 18 an incoming chat message, and 20 and 21 another user's login and logout. Other
     * codes are only logged. Each case casts body to the type its code carries.
     */
    @Override
    public void onMessage(int msgCode, final Object body) {
        Log.i(TAG, "onMessage=== msgCode : " + msgCode + " msg : " + DataJsonTranslation.objectToJson(body));
        switch (msgCode) {
            case 2: {  //登录响应
                Log.i(TAG, "login success");
                LoginRes onLoginResp = (LoginRes) body;
                // result is written unquoted, as a number. msg passes through String.valueOf
                // first, so a null message becomes the string null.
                String loginCallBack = "{\"result\":" + onLoginResp.getResult() + ",\"msg\":" + DataJsonTranslation.objectToJson(String.valueOf(onLoginResp.getMsg())) + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onLoginResp, loginCallBack);
                break;
            }

            case 4: { //登出响应
                Log.i(TAG, "logout success");
                LogoutRes onLogoutResp = (LogoutRes) body;
                String logoutCallBack = "{\"result\":" + onLogoutResp.getResult() + ",\"msg\":" + DataJsonTranslation.objectToJson(String.valueOf(onLogoutResp.getMsg())) + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onLogoutResp, logoutCallBack);
                break;
            }

            case 18: { //收到消息
                Log.i(TAG, "messageNotify:" + DataJsonTranslation.objectToJson(body));
                MultiMessage messageNotify = (MultiMessage) body;
                // Copies the incoming message field by field, turning null strings into empty ones
                // and forcing msgBody and ext1 to empty, then serializes the whole object for
                // Unity.
                UnityMessageNotity unityNotity = new UnityMessageNotity();
                unityNotity.setAppId(getCvString(messageNotify.getAppId()));
                unityNotity.setRoomId(getCvString(messageNotify.getRoomId()));
                unityNotity.setUserId(getCvString(messageNotify.getUserId()));
                unityNotity.setMsgType(messageNotify.getMsgType());
                unityNotity.setMsgBody("");
                unityNotity.setTextMsg(getCvString(messageNotify.getTextMsg()));
                unityNotity.setVoiceUrl(getCvString(messageNotify.getVoiceUrl()));
                unityNotity.setExt1("");
                unityNotity.setExt2(getCvString(messageNotify.getExt2()));
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onTextMessageNotify, DataJsonTranslation.objectToJson(unityNotity));
                break;
            }

            case 6: { //开麦闭麦响应
                MicReqRes onMicResp = (MicReqRes) body;
                // onoff carries the reply's micType as a number, not a boolean.
                String micCallBack = "{\"result\":" + onMicResp.getResult() + ",\"msg\":" + DataJsonTranslation.objectToJson(String.valueOf(onMicResp.getMsg())) + ",\"onoff\":" + onMicResp.getMicType() + "}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onChatMicResp, micCallBack);
                break;
            }

            case 20: { //用户登录通知
                LoginNotify loginRoomNotify = (LoginNotify) body;
                Log.i(TAG, loginRoomNotify.getUserId() + " login");
                // These ids do not pass through getCvString, so a null id is written as the text
                // null between the quotes.
                String loginNotifyCallBack = "{\"appId\":\"" + loginRoomNotify.getAppId() + "\",\"roomId\":\"" + loginRoomNotify.getRoomId() + "\",\"userId\":\"" + loginRoomNotify.getUserId() + "\"}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onLoginNotify, loginNotifyCallBack);
                break;
            }
            case 21: { //用户登出通知
                LogoutNotify logoutRoomNotify = (LogoutNotify) body;
                Log.i(TAG, logoutRoomNotify.getUserId() + " logout");
                String logoutNotifyCallBack = "{\"appId\":\"" + logoutRoomNotify.getAppId() + "\",\"roomId\":\"" + logoutRoomNotify.getRoomId() + "\",\"userId\":\"" + logoutRoomNotify.getUserId() + "\"}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onLogoutNotify, logoutNotifyCallBack);
                break;
            }

            case 16: { //MicQueryList
                MicQueryListRes micQueryListRes = (MicQueryListRes) body;
                List<MicInfo> userMicInfos = micQueryListRes.getMicInfoList();
                MicQueryListResp micListResp = new MicQueryListResp();
                // Wraps the library's MicInfo list unchanged so that Unity receives one JSON
                // object.
                micListResp.setUserMicInfos(userMicInfos);
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onMicQueryListResp, DataJsonTranslation.objectToJson(micListResp));
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onSend(boolean status, int code, Object body) {

        Log.d(TAG, "onSend=== status : " + status + " msgCode : " + code);
        if (!status) {
            Log.e(TAG, "发送失败:" + DataJsonTranslation.objectToJson(body));
        }
        switch (code) {
            case 18: {
                MultiMessage message = (MultiMessage) body;
                String sendMsgCallBack;
                if (status){
                    sendMsgCallBack = "{\"result\":0,\"msg\":\" \",\"expand\":\"" + String.valueOf(System.currentTimeMillis()) + "\"}";
                } else{
                    sendMsgCallBack = "{\"result\":" + -1 + ",\"msg\":\"send message fail\",\"expand\":\"" + String.valueOf(System.currentTimeMillis()) + "\"}";
                }
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onSendTextMessageResp, sendMsgCallBack);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onStatus(int status, Object statusInfo) {
        Log.i(TAG, "onStatus=== status : " + status + " statusInfo : " + DataJsonTranslation.objectToJson(statusInfo));
        switch (status) {
            case VoiceConstant.STATUS_HAVE_NOT_INIT: { //未初始化
                String notinitCallBack = "{\"result\":" + -1 + ",\"msg\":\"" + "not init" + "\"}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onSDKInitDidFinish, notinitCallBack);
                break;
            }
            case 3: { //初始化成功
                String initCallBack = "{\"result\":" + 0 + ",\"msg\":\"" + " " + "\"}";
                UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onSDKInitDidFinish, initCallBack);
                break;
            }
            case VoiceConstant.STATUS_FORMAT_MIS_MATCH: {
                Log.d(TAG, "请检查录音编码格式和采样率 ");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onVolumeLevel(String userId, int level) {
        // Skips the local user's own level and reports other users' levels as onTextMessageNotify
        // with MSG_TYPE_VOICE, so Unity handles them on the same path as chat messages. appId and
        // roomId come from the local Info, not from the event.
        if (!TextUtils.equals(userId, info.getUserId())) {

            UnityMessageNotity unityNotity = new UnityMessageNotity();
            unityNotity.setAppId(getCvString(info.getAppId()));
            unityNotity.setRoomId(getCvString(info.getRoomId()));
            unityNotity.setUserId(getCvString(userId));
            unityNotity.setMsgType(VoiceConstant.MSG_TYPE_VOICE);
            unityNotity.setMsgBody("");
            unityNotity.setTextMsg("");
            unityNotity.setVoiceUrl("");
            unityNotity.setExt1("");
            unityNotity.setExt2("");
            // The integer level is divided by 10 as a float, so level 37 becomes the string 3.7.
            unityNotity.setAvgPower(String.valueOf((float) level / 10));
            UnityPlayer.UnitySendMessage(gameObjectName, RESP_METHOD_METHOD_onTextMessageNotify, DataJsonTranslation.objectToJson(unityNotity));
        }
    }
}
