package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * HTTP: account for a third-party user (thirdUserInfo is JSON).
 */
@TlvMsg(moduleId = 10496, msgCode = 1)
public class GetGmgcUserInfoReq extends TlvSignal {
    @TlvField(tag = 1)
    private String thirdUserInfo;

    public String getThirdUserInfo() {
        return thirdUserInfo;
    }

    public void setThirdUserInfo(String thirdUserInfo) {
        this.thirdUserInfo = thirdUserInfo;
    }
}
