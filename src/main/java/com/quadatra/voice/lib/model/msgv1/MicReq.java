/*
 * V1 request to go on or off the mic, sent with MessageId.MSG_MIC_REQ and naming app, room and
 * user.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 麦序请求, answered by MicReqRes.
 */
public class MicReq extends BaseSendMessage {

    // 1 上麦, 0 下麦
    private byte micType;

    public MicReq() {
        super(MessageId.MSG_MIC_REQ);
    }

    public byte getMicType() {
        return micType;
    }

    /**
     * Stored without a check; unset, micType stays 0, which the field comment reads as going off
     * the mic.
     */
    public void setMicType(byte micType) {
        this.micType = micType;
    }
}
