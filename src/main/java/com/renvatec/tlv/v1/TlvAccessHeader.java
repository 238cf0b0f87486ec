package com.renvatec.tlv.v1;

/**
 * The 14-byte frame header: total length (header included), module id, message code, message id
 * and two reserved bytes that are always 0.
 */
public class TlvAccessHeader {
    public static final int HEADER_LENGTH = 14;

    private Integer length;
    private Integer moduleId;
    private Integer msgCode;
    private Long messageId;

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getModuleId() {
        return moduleId;
    }

    public void setModuleId(Integer moduleId) {
        this.moduleId = moduleId;
    }

    public Integer getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(Integer msgCode) {
        this.msgCode = msgCode;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }
}
