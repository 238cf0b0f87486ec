package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * Reply to a sent MultiMessage.
 */
public class MessageRes extends BaseRevMessage {

    public MessageRes() {
        super(MessageId.MSG_MESSAGE_RES);
    }
}
