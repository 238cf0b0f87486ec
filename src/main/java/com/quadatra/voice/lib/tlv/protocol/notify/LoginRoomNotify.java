/*
 * Notification in module 1, code 7, about another member. It carries the same app, room and user
 * ids as LoginRoomReq, shifted to tags 2 to 4 because tag 1 holds a type byte.
 */
package com.quadatra.voice.lib.tlv.protocol.notify;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Another member joined the room.
 */
@TlvMsg(moduleId = 1, msgCode = 7)
public class LoginRoomNotify extends TlvSignal {
    /**
     * Boxed Byte that takes tag 1, ahead of the ids.
     */
    @TlvField(tag = 1)
    private Byte type;
    @TlvField(tag = 2)
    private String appId;
    @TlvField(tag = 3)
    private String roomId;
    @TlvField(tag = 4)
    private String userId;

    public Byte getType() {
        return type;
    }

    public void setType(Byte type) {
        this.type = type;
    }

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
