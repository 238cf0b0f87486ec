/*
 * Notification in module 4096, code 33, naming the troops by troopsId and the member by yunvaId.
 * changeType is an Integer, unlike the Byte codes elsewhere in this package, so its range is not
 * limited to one byte. userInfo is a JSON string stored and returned as is.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * A member joined or left the troops; userInfo is JSON.
 */
@TlvMsg(moduleId = 4096, msgCode = 33)
public class TroopsChangeNotify extends TlvSignal {
    @TlvField(tag = 1)
    private String troopsId;
    @TlvField(tag = 2)
    private Long yunvaId;
    @TlvField(tag = 3)
    private Integer changeType;
    @TlvField(tag = 4)
    private String userInfo;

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

    public Integer getChangeType() {
        return changeType;
    }

    public void setChangeType(Integer changeType) {
        this.changeType = changeType;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
