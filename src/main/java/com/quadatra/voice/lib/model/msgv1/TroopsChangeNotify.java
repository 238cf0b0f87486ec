/*
 * Message tagged MSG_TROOPS_CHANGE_NOTIFY that reports a change to a group member: the affected
 * UserInfo, an Integer change type and the group id. All three fields are object types, so each
 * stays null until its setter runs.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 群成员信息变化通知
 */
public class TroopsChangeNotify extends BaseSendMessage {

    /**
     * 发生变化的用户， 目前只支持传输一个用户
     */
    private UserInfo userInfo;
    /**
     * 变化类型
     */
    private Integer changeType;

    /**
     * 群ID
     */
    private String troopsId;

    public TroopsChangeNotify() {
        super(MessageId.MSG_TROOPS_CHANGE_NOTIFY);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public Integer getChangeType() {
        return changeType;
    }

    public void setChangeType(Integer changeType) {
        this.changeType = changeType;
    }

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }
}
