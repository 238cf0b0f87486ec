package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Asks for the troops' member list (over TCP).
 */
@TlvMsg(moduleId = 4096, msgCode = 31)
public class GetTroopsListReq extends TlvSignal {
    @TlvField(tag = 1)
    private String troopsId;
    @TlvField(tag = 2)
    private Long yunvaId;

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }
}
