package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * HTTP: the troops serving a room.
 */
@TlvMsg(moduleId = 45824, msgCode = 1)
public class GetTroopsInfoReq extends TlvSignal {
    @TlvField(tag = 1)
    private String roomId;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
