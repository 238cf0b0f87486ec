/*
 * Reply to the v1 Logout, sent with MessageId.MSG_LOOUT_RES, carrying only result and msg.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * 登出返回
 */
public class LogoutRes extends BaseRevMessage {

    public LogoutRes() {
        super(MessageId.MSG_LOOUT_RES);
    }
}
