package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * 登录返回. Also carries a failed HTTP login, then with only result and msg set.
 */
public class LoginRes extends BaseRevMessage {

    /**
     * 排麦模式. Both modes are boxed like the wire fields, so an absent one stays null.
     */
    private Byte mode;
    private Byte leaderMode;
    private Long leaderId;
    private String password;
    private String userId;

    public LoginRes() {
        super(MessageId.MSG_LOGIN_RES);
    }

    public Byte getMode() {
        return mode;
    }

    public void setMode(Byte mode) {
        this.mode = mode;
    }

    public Byte getLeaderMode() {
        return leaderMode;
    }

    public void setLeaderMode(Byte leaderMode) {
        this.leaderMode = leaderMode;
    }

    public Long getLeaderId() {
        return leaderId;
    }

    public void setLeaderId(Long leaderId) {
        this.leaderId = leaderId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
