package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * TCP heartbeat.
 */
@TlvMsg(moduleId = 4096, msgCode = 1)
public class HeartbeatReq extends TlvSignal {
}
