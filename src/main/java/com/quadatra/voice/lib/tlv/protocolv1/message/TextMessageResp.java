package com.quadatra.voice.lib.tlv.protocolv1.message;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Text message reply.
 */
@TlvMsg(moduleId = 4096, msgCode = 4102)
public class TextMessageResp extends TlvSignal {
    @TlvField(tag = 1)
    private Integer result;
    @TlvField(tag = 2)
    private String msg;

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
