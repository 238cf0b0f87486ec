package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

import java.util.List;

/**
 * Member list, one JSON string per member.
 */
@TlvMsg(moduleId = 4096, msgCode = 32)
public class GetTroopsListResp extends TlvSignal {
    @TlvField(tag = 1)
    private Integer result;
    @TlvField(tag = 2)
    private String msg;
    @TlvField(tag = 3)
    private List<String> thirdUsers;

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

    public List<String> getThirdUsers() {
        return thirdUsers;
    }

    public void setThirdUsers(List<String> thirdUsers) {
        this.thirdUsers = thirdUsers;
    }
}
