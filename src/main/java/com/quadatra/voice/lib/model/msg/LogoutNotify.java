package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * Another member left the room named by its app, room and user.
 */
public class LogoutNotify extends BaseSendMessage {

    public LogoutNotify() {
        super(21);
    }
}
