package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 麦序查询, answered locally by MicQueryListRes (16).
 */
public class MicQueryList extends BaseSendMessage {

    public MicQueryList() {
        super(9);
    }
}
