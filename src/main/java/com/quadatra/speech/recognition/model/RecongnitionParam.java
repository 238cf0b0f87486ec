package com.quadatra.speech.recognition.model;

/**
 * One gender recognition request. recognitionType is one of RecognitionConstants'
 * RecognitionType values; filePath names the local file or the url for the file and url types.
 */
public class RecongnitionParam {
    private int recognitionType;
    private String filePath;
    //扩展试用, 原样带回结果和错误
    private String ext;

    public int getRecognitionType() {
        return recognitionType;
    }

    public void setRecognitionType(int recognitionType) {
        this.recognitionType = recognitionType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
