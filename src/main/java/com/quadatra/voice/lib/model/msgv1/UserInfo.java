package com.quadatra.voice.lib.model.msgv1;

/**
 * A member's user info, read from the JSON the server relays in notifies (the same JSON a login
 * sends as its user info).
 */
public class UserInfo {

    private String yunvaId;
    private String uid;
    private String nickname;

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
