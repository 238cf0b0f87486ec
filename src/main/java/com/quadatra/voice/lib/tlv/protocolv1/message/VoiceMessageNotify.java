package com.quadatra.voice.lib.tlv.protocolv1.message;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Audio frame from another member.
 */
@TlvMsg(moduleId = 4096, msgCode = 4106)
public class VoiceMessageNotify extends TlvSignal {
    @TlvField(tag = 1)
    private Long yunvaId;
    @TlvField(tag = 2)
    private byte[] msg;

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public byte[] getMsg() {
        return msg;
    }

    public void setMsg(byte[] msg) {
        this.msg = msg;
    }
}
