/*
 * V1 notice, sent with MessageId.MSG_MIC_STATE_NOTIFY, that a user's mic state changed; the user's
 * details arrive as a UserInfo beside the app, room and user ids.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 麦序状态通知: userId went on or off the mic.
 */
public class MicStateNotify extends BaseSendMessage {

    /**
     * Boxed, so it stays null when no action type was given, rather than reading 0.
     */
    private Integer actionType;
    private UserInfo userInfo;

    public MicStateNotify() {
        super(MessageId.MSG_MIC_STATE_NOTIFY);
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
