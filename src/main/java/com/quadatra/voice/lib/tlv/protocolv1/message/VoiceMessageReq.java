package com.quadatra.voice.lib.tlv.protocolv1.message;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * One encoded audio frame to the troops.
 */
@TlvMsg(moduleId = 4096, msgCode = 4103)
public class VoiceMessageReq extends TlvSignal {
    @TlvField(tag = 1)
    private String troopsId;
    @TlvField(tag = 2)
    private Long yunvaId;
    @TlvField(tag = 3)
    private byte[] msg;
    @TlvField(tag = 4)
    private String expand;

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

    public byte[] getMsg() {
        return msg;
    }

    public void setMsg(byte[] msg) {
        this.msg = msg;
    }

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }
}
