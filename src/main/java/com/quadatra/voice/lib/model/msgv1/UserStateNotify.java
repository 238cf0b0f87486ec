/*
 * Carries a change of a user's state in a troop under MSG_USER_STATE_NOTIFY, although it extends
 * the send base. It adds troopsId, state, type and msg as plain getter and setter pairs with no
 * checks or defaults.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 用户状态通知: the state of userId in troopsId changed.
 */
public class UserStateNotify extends BaseSendMessage {

    private String troopsId;
    /**
     * Boxed, so an unset state or type stays null rather than 0.
     */
    private Byte state;
    private Byte type;
    private String msg;

    public UserStateNotify() {
        super(MessageId.MSG_USER_STATE_NOTIFY);
    }

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public Byte getState() {
        return state;
    }

    public void setState(Byte state) {
        this.state = state;
    }

    public Byte getType() {
        return type;
    }

    public void setType(Byte type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
