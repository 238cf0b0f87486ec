package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Heartbeat on TCP and UDP; type is the connection type, and over UDP the session id tells the server the member's address.
 */
@TlvMsg(moduleId = 1, msgCode = 152)
public class HeartbeatReq extends TlvSignal {
    @TlvField(tag = 1)
    private String sessionId;
    @TlvField(tag = 2)
    private String type;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
