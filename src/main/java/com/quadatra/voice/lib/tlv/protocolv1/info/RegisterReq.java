package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * HTTP: registers a new account.
 */
@TlvMsg(moduleId = 8192, msgCode = 1)
public class RegisterReq extends TlvSignal {
}
