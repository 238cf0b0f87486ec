/*
 * Mic request in module 4096, code 15, answered by MicResp, code 16. The action is a String here,
 * not a Byte as in OnMicReq, so callers set and read text such as "1" rather than a number.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Mic up (actionType "1") or down.
 */
@TlvMsg(moduleId = 4096, msgCode = 15)
public class MicReq extends TlvSignal {
    @TlvField(tag = 1)
    private String actionType;
    @TlvField(tag = 2)
    private String troopsId;
    @TlvField(tag = 3)
    private Long yunvaId;

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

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
