/*
 * Leave request in module 1, code 3, naming the room and user by the same string ids as
 * LoginRoomReq but without the app id. Its reply is code 4.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Leaves a room over TCP.
 */
@TlvMsg(moduleId = 1, msgCode = 3)
public class LogoutRoomReq extends TlvSignal {
    @TlvField(tag = 1)
    private String roomId;
    @TlvField(tag = 2)
    private String userId;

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
