package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 登录房间; app, room and user come from BaseSendMessage. Answered by LoginRes (2).
 */
public class Login extends BaseSendMessage {

    public Login() {
        super(1);
    }
}
