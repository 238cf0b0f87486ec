/*
 * Notification in module 4096, code 23, holding the same four values as ModeSettingReq, code 21,
 * but in a different tag order. Here yunvaId and nickname take tags 1 and 2 and the modes take 3
 * and 4, while the request puts the modes first. Code that copies one message into the other must
 * map by field, not by tag.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * The troops' mode changed; yunvaId is the member who changed it.
 */
@TlvMsg(moduleId = 4096, msgCode = 23)
public class ModeChangeNotify extends TlvSignal {
    @TlvField(tag = 1)
    private Long yunvaId;
    @TlvField(tag = 2)
    private String nickname;
    @TlvField(tag = 3)
    private Byte mode;
    @TlvField(tag = 4)
    private Byte leaderMode;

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
}
