/*
 * Notification in module 4096, code 4117, well above the other codes in this package. Its four
 * fields have the same names, types and tags as ShutupReq, code 36, so values read from one map
 * straight onto the other.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * A member was silenced.
 */
@TlvMsg(moduleId = 4096, msgCode = 4117)
public class ShutupNotify extends TlvSignal {
    @TlvField(tag = 1)
    private Byte type;
    @TlvField(tag = 2)
    private Long targetYunvaId;
    /**
     * timeout is a boxed Integer and, as in ShutupReq, counts seconds.
     */
    @TlvField(tag = 3)
    private Integer timeout;
    @TlvField(tag = 4)
    private Byte msgType;

    public Byte getType() {
        return type;
    }

    public void setType(Byte type) {
        this.type = type;
    }

    public Long getTargetYunvaId() {
        return targetYunvaId;
    }

    public void setTargetYunvaId(Long targetYunvaId) {
        this.targetYunvaId = targetYunvaId;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Byte getMsgType() {
        return msgType;
    }

    public void setMsgType(Byte msgType) {
        this.msgType = msgType;
    }
}
