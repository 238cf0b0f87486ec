/*
 * Notification in module 4096, code 19, with a member's yunvaId, the troopsId, two Byte codes and
 * message text. Each field is boxed or a String and stays null until set.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * A member's state changed.
 */
@TlvMsg(moduleId = 4096, msgCode = 19)
public class UserStateNotify extends TlvSignal {
    @TlvField(tag = 1)
    private Long yunvaId;
    @TlvField(tag = 2)
    private String troopsId;
    /**
     * type and state are independent Byte codes, each in the range -128 to 127.
     */
    @TlvField(tag = 3)
    private Byte type;
    @TlvField(tag = 4)
    private Byte state;
    @TlvField(tag = 5)
    private String msg;

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public Byte getType() {
        return type;
    }

    public void setType(Byte type) {
        this.type = type;
    }

    public Byte getState() {
        return state;
    }

    public void setState(Byte state) {
        this.state = state;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
