/*
 * Reply to GetTroopsListReq that adds the troop's users, as UserMicInfo entries, to the result
 * code and message.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

import java.util.List;

/**
 * 队列刷新返回: the users of the troop.
 */
public class GetTroopsListResp extends BaseRevMessage {

    /**
     * Null until set; the setter stores the given list reference and the getter returns it as is,
     * without copying.
     */
    private List<UserMicInfo> thirdUsers;

    public GetTroopsListResp() {
        super(MessageId.MSG_GET_TROOPS_LIST_RES);
    }

    public List<UserMicInfo> getThirdUsers() {
        return thirdUsers;
    }

    public void setThirdUsers(List<UserMicInfo> thirdUsers) {
        this.thirdUsers = thirdUsers;
    }
}
