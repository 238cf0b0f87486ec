/*
 * Reply in module 4096, code 4, to LoginReq's code 3, giving a result, message text and the
 * troops' current leader and modes. leaderId is a Long, the same type as the yunvaId member ids
 * elsewhere in this package. mode and leaderMode are Bytes, as in ModeSettingReq and
 * ModeChangeNotify.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Login reply with the troops' current mode and leader.
 */
@TlvMsg(moduleId = 4096, msgCode = 4)
public class LoginResp extends TlvSignal {
    @TlvField(tag = 1)
    private Integer result;
    @TlvField(tag = 2)
    private String msg;
    @TlvField(tag = 3)
    private Long leaderId;
    @TlvField(tag = 4)
    private Byte leaderMode;
    @TlvField(tag = 5)
    private Byte mode;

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

    public Long getLeaderId() {
        return leaderId;
    }

    public void setLeaderId(Long leaderId) {
        this.leaderId = leaderId;
    }

    public Byte getLeaderMode() {
        return leaderMode;
    }

    public void setLeaderMode(Byte leaderMode) {
        this.leaderMode = leaderMode;
    }

    public Byte getMode() {
        return mode;
    }

    public void setMode(Byte mode) {
        this.mode = mode;
    }
}
