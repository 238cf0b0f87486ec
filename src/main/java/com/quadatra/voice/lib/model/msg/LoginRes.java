/*
 * Reply to Login, fixed at message id 2, holding only result and msg.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * 登录返回
 */
public class LoginRes extends BaseRevMessage {

    public LoginRes() {
        super(2);
    }
}
