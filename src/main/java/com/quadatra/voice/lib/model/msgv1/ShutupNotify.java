/*
 * Message tagged MSG_SHUTUP_NOTIFY and built on BaseSendMessage, describing a mute. It holds an
 * action type, whether the mute covers the whole group or one user, the target user, and a timeout
 * in seconds.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

public class ShutupNotify extends BaseSendMessage {

    // 被禁用后的操作
    private Byte type;
    // 0 表示群全员操作
    // 1 表示个人操作
    private Byte msgType = 0;
    // 目标用户, msgType为1 时候生效
    private String targetUserId;
    // 超时时间, 表示经过多少秒超时
    private int timeout;

    public ShutupNotify() {
        super(MessageId.MSG_SHUTUP_NOTIFY);
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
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

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
