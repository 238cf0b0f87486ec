package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 登出. Sent with MSG_LOOUT and answered by LogoutRes.
 */
public class Logout extends BaseSendMessage {

    public Logout() {
        super(MessageId.MSG_LOOUT);
    }
}
