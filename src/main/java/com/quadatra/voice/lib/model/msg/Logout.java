/*
 * Request to leave the room, fixed at message id 3, naming its app, room and user.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 登出房间. Answered by LogoutRes (4).
 */
public class Logout extends BaseSendMessage {

    public Logout() {
        super(3);
    }
}
