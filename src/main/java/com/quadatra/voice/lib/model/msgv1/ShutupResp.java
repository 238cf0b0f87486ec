/*
 * Incoming reply tagged MSG_SHUTUP_RESQ, with no fields beyond those of BaseRevMessage.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

public class ShutupResp extends BaseRevMessage {

    public ShutupResp() {
        super(MessageId.MSG_SHUTUP_RESQ);
    }

}
