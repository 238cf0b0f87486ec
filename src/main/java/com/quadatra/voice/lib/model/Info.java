package com.quadatra.voice.lib.model;

/**
 * A code with its message, sent to pages as JSON for status, error and record-error events.
 */
public class Info {

    private int code;
    private String msg;

    public Info(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
