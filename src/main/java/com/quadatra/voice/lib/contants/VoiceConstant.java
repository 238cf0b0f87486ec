/*
 * Shared constants for the voice library: log location and tag, message, mic, mute and mode type
 * codes, status codes, recognition language and record mode selectors, and length limits. Values
 * are plain literals, and several sets reuse the same small numbers, so a value means something
 * only together with the field it is stored in.
 */
package com.quadatra.voice.lib.contants;

public class VoiceConstant {
    public static final String LogPath = "Log";
    public static final String LogTag = "RealTimeVoice";
    public static final byte MSG_TYPE_VOICE = 0;// 消息类型:语音
    public static final byte MSG_TYPE_TEXT = 1;// 消息类型:文本
    public static final byte MSG_TYPE_AUDIO_RECORD = 2;// 消息类型:录音文件
    public static final byte MSG_TYPE_TEXT_AND_AUDIO_RECORD = 3;// 消息类型:文本+录音文件

    public final static byte MIC_TYPE_DOWN = 0;         // 麦位类型:下麦
    public final static byte MIC_TYPE_UP =  1;          // 麦位类型:上麦

    public final static byte SHUTUP_TYPE_VOICE = 0;           // 禁止语音
    public final static byte SHUTUP_TYPE_TEXT = 1;            // 禁止文字
    public final static byte SHUTUP_TYPE_VOICE_AND_TEXT = 2;  // 语音 + 文字

    public final static byte SHUTUP = 0;                // 禁言
    public final static byte CANCER_SHUTUP = 1;         // 取消禁言

    /**
     * MIC_HAVE_LEADER is 1 here, while MIC_MODE_LEADER below is 2; the two sets are separate
     * scales and must not be mixed.
     */
    public final static byte MODE_NO_LEADER	= 0;        //	模式：无龙头
    public final static byte MIC_HAVE_LEADER = 1;       //	模式：有龙头，龙头有龙头权限
    public final static int LOGIN_NOTIFY = 1;           //	登入通知
    public final static int LOGOUT_NOTIFY = 2;          //	登出通知

    /**
     * STATUS_INITED (0) and STATUS_INIT_FINISH (2) are distinct values, so compare against the
     * specific constant rather than treating lower numbers as earlier states.
     */
    public final static int STATUS_INITED = 0;          //	初始化
    public final static int STATUS_HAVE_NOT_INIT = 1;   //	未初始化
    public final static int STATUS_INIT_FINISH = 2;     //	初始化完成
    public final static int STATUS_CONNECTED_SUCCESS = 3;   //	连接成功

    public final static int STATUS_CONNECTED_FAIL = 4;      //	连接失败
    public final static int STATUS_FORMAT_MIS_MATCH = 5;    //	格式不匹配
    public final static int STATUS_HAVE_NOT_RECORD_AUDIO_PERMISSION = 6;    // 没有录音权限
    public final static int STATUS_NET_IS_NOT_CONNECTED = 7;                // 网络未连接

    public static final boolean SEND_SUCCESS = true;
    public static final boolean SEND_FAIL = false;

    /**
     * ERROR_PLAY_ERROR and ERROR_RECORD_ERROR carry the same values as
     * ErrorCode.RtvRespResultType_VoicePlayError and RtvRespResultType_VoiceRecordError, and
     * ERROR_IP_ADDRESS_ERROR shares 2 with RtvRespResultType_ParamerError, so the same result can
     * be tested against either class.
     */
    public static final int ERROR_IP_ADDRESS_ERROR = 2;
    public static final int ERROR_PLAY_ERROR = 10012;
    public static final int ERROR_RECORD_ERROR = 10014;

    public final static int EVoiceRecognitionLanguageChinese	= 0;
    public final static int EVoiceRecognitionLanguageCantonese = 1;
    public final static int EVoiceRecognitionLanguageEnglish = 2;
    public final static int EVoiceRecognitionLanguageSichuanDialect	= 3;

    public static final int RECORD_MODE_DEFAULT = 1;        //语音识别，录音
    public static final int RECORD_MODE_UPLOAD = 2;         //语音识别，上传音频文件
    public static final int RECORD_MODE_UPLOAD_DISCERN = 3; //语音识别，录音，终止录音后，识别

    public static final int  MIC_MODE_FREE =	0;//	自由模式
    public static final int  MIC_MODE_ROBMIC =	1;//	抢麦模式
    public static final int  MIC_MODE_LEADER =	2;	//龙头模式

    /**
     * The unit of the record length limit is set by the code that reads it.
     */
    public static final int  MAX_RECORD_AUDIO_FILE_LEN = 60000;	//录音识别，录音默认最大长度
    public static final int  MAX_MESSAGE_TEXT_LEN = 1024;		//消息文本最大长度
}
