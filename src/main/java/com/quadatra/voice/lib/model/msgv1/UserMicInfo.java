package com.quadatra.voice.lib.model.msgv1;

/**
 * A troop member as the server stores it: sent as JSON with the login and read back from the
 * troop list.
 */
public class UserMicInfo {

    // 麦序操作, 登录时为null
    private Integer actionType;
    private String yunvaId;
    // 第三方账号
    private String uid;
    private String nickname;

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public String getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(String yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
