package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * HTTP: the account bound to the third-party user.
 */
@TlvMsg(moduleId = 10496, msgCode = 2)
public class GetGmgcUserInfoResp extends TlvSignal {
    @TlvField(tag = 1)
    private Integer result;
    @TlvField(tag = 2)
    private String msg;
    @TlvField(tag = 3)
    private Long yunvaId;
    @TlvField(tag = 4)
    private String password;
    @TlvField(tag = 5)
    private String nickname;
    @TlvField(tag = 6)
    private String thirdUserId;
    @TlvField(tag = 7)
    private String thirdUserName;

    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getThirdUserId() {
        return thirdUserId;
    }

    public void setThirdUserId(String thirdUserId) {
        this.thirdUserId = thirdUserId;
    }

    public String getThirdUserName() {
        return thirdUserName;
    }

    public void setThirdUserName(String thirdUserName) {
        this.thirdUserName = thirdUserName;
    }
}
