/*
 * Single-field request in module 1, code 21, answered by OnMicResp, code 22.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Mic up (micType 1) or down.
 */
@TlvMsg(moduleId = 1, msgCode = 21)
public class OnMicReq extends TlvSignal {
    /**
     * Boxed Byte that is null until set. The reply echoes it in its own micType field.
     */
    @TlvField(tag = 1)
    private Byte micType;

    public Byte getMicType() {
        return micType;
    }

    public void setMicType(Byte micType) {
        this.micType = micType;
    }
}
