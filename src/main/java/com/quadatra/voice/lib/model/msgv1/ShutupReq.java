package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 请求禁言. Fields as in ShutupNotify, which the server sends when it is applied.
 */
public class ShutupReq extends BaseSendMessage {

    // 被禁用后的操作
    private Byte type;
    // 0 表示群全员操作
    // 1 表示个人操作
    private Byte msgType = 0;
    // 目标用户, msgType为1 时候生效
    private String targetUserId;
    // 超时时间, 表示经过多少秒超时
    private int timeout;

    public ShutupReq() {
        super(MessageId.MSG_SHUTUP_REQ);
    }

    public Byte getType() {
        return type;
    }

    public void setType(Byte type) {
        this.type = type;
    }

    public Byte getMsgType() {
        return msgType;
    }

    public void setMsgType(Byte msgType) {
        this.msgType = msgType;
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
