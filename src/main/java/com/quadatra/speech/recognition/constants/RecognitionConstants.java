/*
 * Integer codes shared by the service and the tasks: error codes carried in RecognitionError,
 * result and VAD values from native calls, gender values, and the request types that
 * startGenderRecongnition switches on.
 */
package com.quadatra.speech.recognition.constants;

/**
 * RECOGNITION_FAIL and GENDER_UNKOWN share the value -1. FileRecognitionTask treats -1 as "no
 * result yet".
 */
public class RecognitionConstants {
    //正在进行识别
    public static final int ERROR_IS_RECOGNIZING = 1000;
    //文件不存在
    public static final int ERROR_FILE_NOT_EXIST = 1001;
    //没有录音权限
    public static final int ERROR_HAVE_NOT_RECORD_PERMISSION = 1004;
    //未知识别类型
    public static final int ERROR_UNKOWN_ERROR_TYPE = 1005;
    //下载失败
    public static final int ERROR_DOWNLOAD_FAIL = 1006;
    //识别成功
    public static final int RECOGNITION_SUCCESS = 0;
    //识别失败
    public static final int RECOGNITION_FAIL = -1;
    //音频文件为合法的PCM
    public static final int VALID_PCM = 1;
    //未知
    public static final int GENDER_UNKOWN = -1;
    //男性
    public static final int GENDER_MAN = 1;
    //女生
    public static final int GENDER_WOMAN = 2;
    //录音类型
    public static final int RecognitionType_record = 0;
    //本地文件类型
    public static final int RecognitionType_file = 1;
    //网络文件类型
    public static final int RecognitionType_url = 2;

}
