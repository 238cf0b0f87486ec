package com.renvatec.tlv.v1;

/**
 * Base of every signal. The header travels with the signal; module id and message code come from
 * the class's {@link TlvMsg}, so they are known before any header is built.
 */
public abstract class TlvSignal {
    private TlvAccessHeader header;

    public TlvAccessHeader getHeader() {
        return header;
    }

    public void setHeader(TlvAccessHeader header) {
        this.header = header;
    }

    public int getModuleId() {
        return getClass().getAnnotation(TlvMsg.class).moduleId();
    }

    public int getMsgCode() {
        return getClass().getAnnotation(TlvMsg.class).msgCode();
    }
}
