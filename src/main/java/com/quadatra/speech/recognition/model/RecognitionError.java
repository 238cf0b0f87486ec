/*
 * Mutable holder for an error code from RecognitionConstants, a message and the request's ext
 * string. The service and tasks fill it before calling onError.
 */
package com.quadatra.speech.recognition.model;

public class RecognitionError {
    private int errorCode;
    private String errorInfo;
    //扩展试用
    private String ext;

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // ext is left out of this text.
        return "RecognitionError" + " " + " errorCode : " + errorCode + " " + "errorInfo : " + errorInfo;
    }
}
