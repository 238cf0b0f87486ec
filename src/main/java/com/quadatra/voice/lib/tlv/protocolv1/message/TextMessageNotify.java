package com.quadatra.voice.lib.tlv.protocolv1.message;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Text message from another member.
 */
@TlvMsg(moduleId = 4096, msgCode = 4105)
public class TextMessageNotify extends TlvSignal {
    @TlvField(tag = 1)
    private Long yunvaId;
    @TlvField(tag = 2)
    private String text;
    @TlvField(tag = 3)
    private String richText;
    @TlvField(tag = 4)
    private String expand;

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getRichText() {
        return richText;
    }

    public void setRichText(String richText) {
        this.richText = richText;
    }

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }
}
