/*
 * Reply in module 1, code 22, to the mic request's code 21. The echoed micType ties the reply to
 * the up or down that was asked for.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Mic reply, echoing the mic type.
 */
@TlvMsg(moduleId = 1, msgCode = 22)
public class OnMicResp extends TlvSignal {
    /**
     * Unlike the other replies here, micType takes tag 1, which pushes result and msg to tags 2
     * and 3.
     */
    @TlvField(tag = 1)
    private Byte micType;
    @TlvField(tag = 2)
    private Integer result;
    @TlvField(tag = 3)
    private String msg;

    public Byte getMicType() {
        return micType;
    }

    public void setMicType(Byte micType) {
        this.micType = micType;
    }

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
}
