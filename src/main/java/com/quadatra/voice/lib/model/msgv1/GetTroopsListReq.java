/*
 * Request to refresh the troop list, sent with the id MessageId.MSG_GET_TROOPS_LIST_REQ.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 队列刷新; answered by GetTroopsListResp.
 */
public class GetTroopsListReq extends BaseSendMessage {

    public GetTroopsListReq() {
        super(MessageId.MSG_GET_TROOPS_LIST_REQ);
    }
}
