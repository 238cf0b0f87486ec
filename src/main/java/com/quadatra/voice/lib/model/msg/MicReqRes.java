/*
 * Reply to MicReq under message id 6, pairing the result code and message with micType.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * 开麦闭麦返回; micType echoes the request.
 */
public class MicReqRes extends BaseRevMessage {

    // 1 开麦, 0 闭麦
    private byte micType;

    public MicReqRes() {
        super(6);
    }

    public byte getMicType() {
        return micType;
    }

    /**
     * An unset micType reads 0, which the field comment reads as closed.
     */
    public void setMicType(byte micType) {
        this.micType = micType;
    }
}
