/*
 * Asks to open or close the mic under message id 5; the app, room and user it names come from
 * BaseSendMessage.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 开麦闭麦请求. Answered by MicReqRes (6).
 */
public class MicReq extends BaseSendMessage {

    // 1 开麦, 0 闭麦
    private byte micType;

    public MicReq() {
        super(5);
    }

    public byte getMicType() {
        return micType;
    }

    /**
     * Stored without a check; left unset, micType is 0, which the field comment reads as closing
     * the mic.
     */
    public void setMicType(byte micType) {
        this.micType = micType;
    }
}
