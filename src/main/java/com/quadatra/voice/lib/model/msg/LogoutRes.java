/*
 * Reply to Logout, fixed at message id 4, with only result and msg.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * 登出返回
 */
public class LogoutRes extends BaseRevMessage {

    public LogoutRes() {
        super(4);
    }
}
