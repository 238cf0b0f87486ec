/*
 * Integer result codes for voice-service responses and client-side failures, held as public static
 * constants for comparison with a returned result. The codes fall into blocks: 0 to 3 general,
 * 3001 to 3003 message and mic operations, 3300 to 3309 speech recognition, 10000 to 10014 local
 * login, network, recording and playback failures, and 20000 to 20001 text-to-speech input checks.
 */
package com.quadatra.voice.lib.contants;

public class ErrorCode {
    /**
     * Declaration order does not follow numeric order; the value, not the position, is what
     * callers compare against.
     */
    public static final int RtvRespResultType_ParamerError = 2;//参数错误
    public static final int RtvRespResultType_MicError = 3003;//麦位操作申请失败
    public static final int RtvRespResultType_Success = 0;//成功
    public static final int RtvRespResultType_SystemError = 1;//系统错误
    public static final int RtvRespResultType_TimeoutError = 3;//消息请求超时
    public static final int RtvRespResultType_ServerError = 3001;//内部服务器错误
    public static final int RtvRespResultType_SendMsgOverError = 3002;//发送消息条数超限
    public static final int RtvRespResultType_NetworkError = 10001;//网络错误
    public static final int RtvRespResultType_LoginParameterError = 10000;//登陆参数错误
    public static final int RtvRespResultType_LoginNoNetworkError = 10002;//登入没有网络
    public static final int RtvRespResultType_ChatMicRepeatError = 10003;//重复调用讲话或停止讲话
    public static final int RtvRespResultType_ChatMicNoNetworkError = 10004;//通道操作没有网络
    public static final int RtvRespResultType_SendMsgNoNetworkError = 10005;//发送消息没有网络
    public static final int RtvRespResultType_NoMicPermissionRecordError = 10006;//没有麦权限时录音
    public static final int RtvRespResultType_RecordTimeIsTooShortError = 10007;//录音时长太短

    public static final int RtvRespResultType_SpeechUrlIsError = 10008;//上传文件，URL地址错误

    public static final int RtvRespResultType_VoiceUploadError = 10009;//上传文件失败

    public static final int RtvRespResultType_VoicePlayParamError = 10010;//播放语音，参数错误

    public static final int RtvRespResultType_VoicePlayDownloadError = 10011;//播放语音，下载失败
    public static final int RtvRespResultType_VoicePlayError = 10012;//播放语音失败

    public static final int RtvRespResultType_VoiceRecordParamError = 10013;//录音，参数错误

    public static final int RtvRespResultType_VoiceRecordError = 10014;//录音失败


    /**
     * Recognition codes are not contiguous: 3300, 3301, 3303 and 3309 are defined, and other
     * values in that range have no constant here.
     */
    public static final int RtvRespResultType_VoiceRecognitionFailed = 3301;//语音识别失败
    public static final int RtvRespResultType_VoiceRecognitionParameterError = 3300;//语音识别，参数错误
    public static final int RtvRespResultType_VoiceRecognitionServerError = 3303;//语音识别，服务器错误
    public static final int RtvRespResultType_VoiceRecognitionFileError = 3309;//语音识别，文件非法

    /**
     * Text-to-speech checks use their own block starting at 20000, apart from the 10000 block.
     */
    public static final int RtvRespResultType_TextContentIsEmptyError = 20000;//文本转语音,文本为空
    public static final int RtvRespResultType_TextContentIsTooLongError = 20001;//文本转语音,文本过长
}
