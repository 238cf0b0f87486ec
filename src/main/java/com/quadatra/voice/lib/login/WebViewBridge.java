/*
 * Connects a WebView page to the voice library. Methods marked @JavascriptInterface let page
 * script initialise the library, send JSON-encoded messages, control push and pull streams, and
 * record or play voice files. Results go back through callJs, which runs named global JavaScript
 * functions with either no argument or one string argument. attach must run before the calls that
 * use voiceLib; it also registers a callback that forwards library events to the page. The last
 * login is cached and resent on each successful connection, and logout and detach clear it.
 */
package com.quadatra.voice.lib.login;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.common.AppInfo;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.Info;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.model.msgv1.GetTroopsListReq;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.Logout;
import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.quadatra.voice.lib.model.msgv1.MicReq;
import com.quadatra.voice.lib.model.msgv1.ModeSettingReq;
import com.quadatra.voice.lib.model.msgv1.MultiMessage;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioParam;

/**
 * callJs uses WebView.evaluateJavascript, which is only available from API 19 (KitKat) on.
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class WebViewBridge {

    private WebView webView;
    private QuadaTraLib voiceLib;
    /**
     * The login last sent from the page, kept so it can be resent after a reconnect. It is null
     * after a logout or detach.
     */
    private Login login;

    /**
     * Status and error info are cast to String and messages to BaseMessage, so the library must
     * deliver those types to this callback.
     */
    private MessageCallback messageCallback = new MessageCallback() {

        @Override
        public void onStatus(int status, Object statusInfo) {
            switch (status) {
                case VoiceConstant.STATUS_CONNECTED_SUCCESS:
                    // resend the last login
                    if (login != null && voiceLib != null) {
                        voiceLib.sendMessage(login);
                    }
                    break;
                default:
                    break;
            }
            // The status reaches the page for every code, including the connect case right after
            // the login is resent.
            notifyStatus(status, (String) statusInfo);
        }


        @Override
        public void onError(int errorCode, Object errorInfo) {
            notifyError(errorCode, (String) errorInfo);
        }

        @Override
        public void onMessage(int msgCode, Object msg) {
            notifyMessage(msgCode, (BaseMessage) msg);
        }

        @Override
        public void onSend(boolean isSuccess, int msgCode, Object msg) {
            notifySend(isSuccess, msgCode, (BaseMessage) msg);
        }
    };

    /**
     * Stores the view and the library, then subscribes the callback so library events reach
     * notifyStatus, notifyError, notifyMessage and notifySend.
     */
    public void attach(WebView webView, QuadaTraLib voiceLib) {
        MLog.d("config webview");
        this.webView = webView;
        this.voiceLib = voiceLib;
        this.voiceLib.addMessageCallback(messageCallback);
    }

    /**
     * Clears the view and the cached login and unsubscribes, but keeps voiceLib. Later bridge
     * calls still reach the library, while callJs drops anything meant for the page.
     */
    public void detach() {
        webView = null;
        login = null;
        if (voiceLib != null)
            voiceLib.removeMessageCallback(messageCallback);
    }

    @JavascriptInterface
    public void init(String appId, String voiceParamJson) {
        MLog.d("appid : " + appId + ", init  param : " + voiceParamJson);
        // Other settings come from the JSON, but version 1, AMR format and 8000 Hz sampling
        // override whatever it held.
        VoiceParam param = DataJsonTranslation.jsonToObject(voiceParamJson, VoiceParam.class);
        param.setVersion(VoiceParam.VERSION_1);
        param.setAudioFormat(VoiceParam.AUDIO_FORMAT_AMR);
        param.setSampleSize(AudioParam.SAMPLE_SIZE_IN_HZ_8000);
        voiceLib.init(CommonLib.getInstance().getContext(), appId, param);
    }

    @JavascriptInterface
    public void sendMessage(String messageType, String message) {
        MLog.d("messageId : " + messageType + ", jsonMessage : " + message);
        if (!TextUtils.isEmpty(message)) {
            // messageType must be a decimal string or Integer.valueOf throws
            // NumberFormatException. Codes without a case are ignored.
            switch (Integer.valueOf(messageType)) {
                case MessageId.MSG_LOGIN:
                    login = DataJsonTranslation.jsonToObject(message, Login.class);
                    // The room id goes into AppInfo before sending because incoming chat and
                    // user-state models read it from there.
                    AppInfo.getInstance().setRoomId(login.getRoomId());
                    voiceLib.sendMessage(login);
                    break;
                case MessageId.MSG_LOOUT:
                    // The cached login is dropped first, so a later reconnect does not log back
                    // in.
                    login = null;
                    voiceLib.sendMessage(DataJsonTranslation.jsonToObject(message, Logout.class));
                    break;
                case MessageId.MSG_MESSAGE:
                    voiceLib.sendMessage(DataJsonTranslation.jsonToObject(message, MultiMessage.class));
                    break;
                case MessageId.MSG_MIC_REQ:
                    voiceLib.sendMessage(DataJsonTranslation.jsonToObject(message, MicReq.class));
                    break;
                case MessageId.MSG_MIC_MODE_SETTING: {
                    ModeSettingReq req = DataJsonTranslation.jsonToObject(message, ModeSettingReq.class);
                    // mic modes 0 and 1 run without a leader, mode 2 with one
                    switch (req.getMicMode()) {
                        case VoiceConstant.MIC_MODE_FREE:
                            req.setLeaderMode(VoiceConstant.MODE_NO_LEADER);
                            break;
                        case VoiceConstant.MIC_MODE_ROBMIC:
                            req.setLeaderMode(VoiceConstant.MODE_NO_LEADER);
                            break;
                        case VoiceConstant.MIC_MODE_LEADER:
                            req.setLeaderMode(VoiceConstant.MIC_HAVE_LEADER);
                            break;
                    }
                    // Mic modes other than the three listed keep the leader mode parsed from the
                    // JSON.
                    voiceLib.sendMessage(req);
                }
                break;
                case MessageId.MSG_GET_TROOPS_LIST_REQ:
                    voiceLib.sendMessage(DataJsonTranslation.jsonToObject(message, GetTroopsListReq.class));
                    break;
            }
        } else
            MLog.d("jsonMessage is empty");
    }

    @JavascriptInterface
    public void startPush() {
        voiceLib.startPush();
    }

    @JavascriptInterface
    public void stopPush() {
        voiceLib.stopPush();
    }

    @JavascriptInterface
    public void startPull() {
        voiceLib.startPull();
    }

    @JavascriptInterface
    public void stopPull() {
        voiceLib.stopPull();
    }

    @JavascriptInterface
    public void startPull(String userId) {
        MLog.d("startPull userId : " + userId);
        voiceLib.startPull(userId);
    }

    @JavascriptInterface
    public void stopPull(String userId) {
        MLog.d("stopPull userId : " + userId);
        voiceLib.stopPull(userId);
    }

    @JavascriptInterface
    public void startVoiceRecord(String recordParamJson) {
        MLog.d("jsonRecordParam : " + recordParamJson);
        RecordParam param;
        // An empty argument falls back to a default RecordParam in RECORD_MODE_UPLOAD_DISCERN
        // mode; otherwise the JSON is parsed as given.
        if (TextUtils.isEmpty(recordParamJson))
            param = RecordParam.create().setMode(VoiceConstant.RECORD_MODE_UPLOAD_DISCERN).builder();
        else
            param = DataJsonTranslation.jsonToObject(recordParamJson, RecordParam.class);

        voiceLib.getVoiceFileService().startVoiceRecord(param, new RecordCallback() {
            @Override
            public void onStart(RecordParam param) {
                notifyRecordStart();
            }

            @Override
            public void onFinish(VoiceFileInfo voiceFileInfo) {
                // The finished file info reaches the page as JSON through onRecordFinish.
                notifyRecordFinish(voiceFileInfo);

            }

            // Volume updates are not passed on to the page, here or in either playback callback.
            @Override
            public void onVolume(int time, float volume) {

            }

            @Override
            public void onError(int code, String msg, RecordParam param) {
                notifyRecordError(code, msg);
            }
        });
    }

    @JavascriptInterface
    public void stopVoiceRecord() {
        voiceLib.getVoiceFileService().stopVoiceRecord();
    }

    @JavascriptInterface
    public void startPlayVoice(String playPath) {
        MLog.d("voiceFilePath : " + playPath);
        voiceLib.getVoiceFileService().startPlayVoice(playPath, new PlayCallback() {
            @Override
            public void onStart() {
                notifyPlayStart();
            }

            @Override
            public void onFinish() {
                // The end of playback calls onPlayStop with no argument.
                notifyPlayStop();

            }

            @Override
            public void onVolume(int time, float volume) {

            }

            @Override
            public void onError(int code, String msg) {
                notifyPlayError(code, msg);
            }
        });
    }

    @JavascriptInterface
    public void startPlayVoiceByUrl(String url) {
        MLog.d("voiceFileUrl : " + url);
        voiceLib.getVoiceFileService().startPlayVoiceByUrl(url, null, new PlayCallback() {
            @Override
            public void onStart() {
                notifyPlayStart();
            }

            @Override
            public void onFinish() {
                notifyPlayStop();

            }

            @Override
            public void onVolume(int time, float volume) {

            }

            @Override
            public void onError(int code, String msg) {
                notifyPlayError(code, msg);
            }
        });
    }

    @JavascriptInterface
    public void stopPlayVoice() {
        voiceLib.getVoiceFileService().stopPlayVoice();
    }

    /**
     * With a null result the function is called with no arguments. Otherwise the function
     * expression is wrapped in parentheses and called with one single-quoted string. The value the
     * script returns is received and then discarded. With no attached view nothing runs and only a
     * log line is written.
     */
    private void callJs(String method, String result) {
        if (webView != null) {
            if (result == null) {
                webView.evaluateJavascript("javascript:" + method + "()", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object s) {
                        handleResult((String) s);
                    }

                    public void handleResult(String s) {
                    }
                });
            } else {
                // escape the argument so it stays inside the single-quoted JS string literal
                String escaped = result.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r")
                        .replace(String.valueOf((char) 0x2028), "\\u2028")
                        .replace(String.valueOf((char) 0x2029), "\\u2029");
                // Backslashes are doubled before quotes and line breaks are escaped, so the
                // backslashes added by those later steps are not doubled again. For example,
                // method onStatus with result a'b runs javascript:(onStatus)('a\'b').
                webView.evaluateJavascript("javascript:(" + method + ")('" + escaped + "')", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object s) {
                        handleResult((String) s);
                    }

                    public void handleResult(String s) {
                    }
                });
            }
        } else
            MLog.d("mWebView  null");
    }

    private void notifyPlayStart() {
        callJs("onPlayStart", null);
    }

    private void notifyPlayStop() {
        callJs("onPlayStop", null);
    }

    /**
     * Errors go to the same onPlayStop function as a normal stop, but with a "code : msg" string;
     * for example, code 5 and msg failed give "5 : failed". A normal stop passes no argument.
     */
    private void notifyPlayError(int code, String msg) {
        callJs("onPlayStop", String.valueOf(code) + " : " + msg);
    }

    void notifyRecordStart() {
        callJs("onRecordStart", null);
    }

    void notifyRecordFinish(VoiceFileInfo info) {
        callJs("onRecordFinish", DataJsonTranslation.objectToJson(info));
    }

    void notifyRecordError(int errorCode, String msg) {
        // The code and text are wrapped in an Info object and sent as its JSON, the same way as
        // status and error below.
        callJs("onRecordError", DataJsonTranslation.objectToJson(new Info(errorCode, msg)));
    }

    public void notifyStatus(int status, String statusInfo) {
        // The page receives status and its text together as Info JSON; the connect-success status
        // arrives after the cached login has been resent.
        callJs("onStatus", DataJsonTranslation.objectToJson(new Info(status, statusInfo)));
    }

    public void notifyError(int errorCode, String errorInfo) {
        callJs("onError", DataJsonTranslation.objectToJson(new Info(errorCode, errorInfo)));
    }

    public <Msg extends BaseMessage> void notifyMessage(int status, Msg msg) {
        // Only the message's JSON reaches the page; the status code is not passed on.
        callJs("onMessage", DataJsonTranslation.objectToJson(msg));
    }

    public <Msg extends BaseMessage> void notifySend(boolean isSuccess, int status, Msg msg) {
        // The page receives the sent message's JSON alone, without the isSuccess flag or the code.
        callJs("onSend", DataJsonTranslation.objectToJson(msg));
    }
}
