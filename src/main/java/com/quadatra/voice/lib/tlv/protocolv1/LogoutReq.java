/*
 * Leave request in module 4096, code 5, answered by LogoutResp, code 6. Unlike LoginReq, it names
 * the member by a numeric yunvaId instead of a token and carries no user info.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Leaves the troops.
 */
@TlvMsg(moduleId = 4096, msgCode = 5)
public class LogoutReq extends TlvSignal {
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
