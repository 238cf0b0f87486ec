/*
 * Notification in module 4096, code 35, about a member's mic change. It names the member by
 * yunvaId and uses the same String actionType as MicReq and MicResp. userInfo is a JSON string
 * that these accessors store and return without parsing.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * A member's mic went up or down; userInfo is JSON.
 */
@TlvMsg(moduleId = 4096, msgCode = 35)
public class MicStateNotify extends TlvSignal {
    @TlvField(tag = 1)
    private Long yunvaId;
    @TlvField(tag = 2)
    private String actionType;
    @TlvField(tag = 3)
    private String userInfo;

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
