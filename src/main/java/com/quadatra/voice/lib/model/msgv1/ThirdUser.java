/*
 * Plain holder for a third-party account's uid and nickname; both start null and are read and
 * written only through the getters and setters.
 */
package com.quadatra.voice.lib.model.msgv1;

/**
 * 第三方账号信息, attached to a Login.
 */
public class ThirdUser {

    private String uid;
    private String nickname;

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
