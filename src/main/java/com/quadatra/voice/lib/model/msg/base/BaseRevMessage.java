package com.quadatra.voice.lib.model.msg.base;

/**
 * A reply: result 0 means success, any other value is an error code explained by msg.
 */
public class BaseRevMessage extends BaseMessage {

    private int result;
    private String msg;

    public BaseRevMessage(int messageId) {
        super(messageId);
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
