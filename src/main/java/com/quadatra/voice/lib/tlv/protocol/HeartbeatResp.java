/*
 * Reply carrying a single timestamp under tag 1, sent as module 1, message code 153, which is the
 * code right after the heartbeat request's 152.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Heartbeat reply on both connections.
 */
@TlvMsg(moduleId = 1, msgCode = 153)
public class HeartbeatResp extends TlvSignal {
    @TlvField(tag = 1)
    private Long timestamp;

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
