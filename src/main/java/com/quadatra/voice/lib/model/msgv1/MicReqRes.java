/*
 * V1 reply to MicReq, sent with MessageId.MSG_MIC_REQ_RES, pairing the result with micType.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * 麦序请求返回
 */
public class MicReqRes extends BaseRevMessage {

    // 1 上麦, 0 下麦
    private byte micType;

    public MicReqRes() {
        super(MessageId.MSG_MIC_REQ_RES);
    }

    public byte getMicType() {
        return micType;
    }

    /**
     * micType uses the same 1 and 0 codes as the request; unset, it reads 0.
     */
    public void setMicType(byte micType) {
        this.micType = micType;
    }
}
