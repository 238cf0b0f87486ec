package com.quadatra.speech.recognition.model;

/**
 * Base of every recognition result. result is 0 on success and -1 on failure; ext carries the
 * request's ext.
 */
public class RecognitionResult {
    private int result;
    //扩展试用
    private String ext;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
