package com.quadatra.voice.lib.model;

/**
 * A finished recording: the local file, its length, the uploaded url, the recognised text and
 * gender.
 */
public class VoiceFileInfo {

    // 本地文件路径
    private String filePath;
    // 时长, 单位秒
    private float duration;
    // 用户自定义附加信息
    private String ext1;
    // 上传后的下载地址
    private String url;
    // 识别出的文字
    private String text;
    // 性别, 取自性别识别: 1 男, 2 女, -1 未识别
    private int gender;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
