/*
 * Mode request in module 4096, code 21, answered by ModeSettingResp, code 22. mode and leaderMode
 * come first as boxed Bytes, followed by the member's yunvaId and nickname. ModeChangeNotify, code
 * 23, carries the same four values with yunvaId and nickname moved to tags 1 and 2.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Sets the mic mode and leader mode.
 */
@TlvMsg(moduleId = 4096, msgCode = 21)
public class ModeSettingReq extends TlvSignal {
    @TlvField(tag = 1)
    private Byte mode;
    @TlvField(tag = 2)
    private Byte leaderMode;
    @TlvField(tag = 3)
    private Long yunvaId;
    @TlvField(tag = 4)
    private String nickname;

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

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
