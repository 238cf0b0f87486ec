package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * HTTP: authentication reply.
 */
@TlvMsg(moduleId = 8192, msgCode = 4)
public class AuthResp extends TlvSignal {
    @TlvField(tag = 1)
    private Integer result;
    @TlvField(tag = 2)
    private String msg;
    @TlvField(tag = 3)
    private String nickName;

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

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
