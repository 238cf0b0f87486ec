/*
 * Join request in module 4096, code 3, part of the message set that names groups by troopsId; its
 * reply is LoginResp, code 4. token and userInfo travel as plain strings, so the caller builds and
 * parses userInfo's JSON, not these accessors.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Joins the troops named by the HTTP GetTroopsInfo reply; userInfo is JSON.
 */
@TlvMsg(moduleId = 4096, msgCode = 3)
public class LoginReq extends TlvSignal {
    @TlvField(tag = 1)
    private String troopsId;
    @TlvField(tag = 2)
    private String token;
    @TlvField(tag = 3)
    private String userInfo;

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
