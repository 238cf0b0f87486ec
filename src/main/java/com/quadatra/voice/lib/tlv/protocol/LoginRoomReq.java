/*
 * Join request sent as module 1, message code 1, with three string ids under tags 1 to 3. Its
 * reply is LoginRoomResp, code 2, in the same module.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Joins a room over TCP.
 */
@TlvMsg(moduleId = 1, msgCode = 1)
public class LoginRoomReq extends TlvSignal {
    /**
     * Each tag number is part of the format shared with the peer, so renumbering one changes which
     * value this field maps to.
     */
    @TlvField(tag = 1)
    private String appId;
    @TlvField(tag = 2)
    private String roomId;
    @TlvField(tag = 3)
    private String userId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
