package com.quadatra.voice.lib.model.msg.base;

/**
 * Root of every message passed between the library and its callers. The message id is fixed by
 * each subclass's constructor and decides how senders and listeners treat the message.
 */
public class BaseMessage {

    // 消息id
    private int messageId;

    // 消息序列号, 发送时取自信令头的消息id
    private long messageSerialNum;

    public BaseMessage(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }

    public long getMessageSerialNum() {
        return messageSerialNum;
    }

    public void setMessageSerialNum(long messageSerialNum) {
        this.messageSerialNum = messageSerialNum;
    }
}
