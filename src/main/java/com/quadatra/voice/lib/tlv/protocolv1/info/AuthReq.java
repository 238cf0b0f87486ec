/*
 * HTTP request in module 8192, a separate range from the module 4096 messages, with message code
 * 3. It carries a numeric yunvaId and a password string.
 */
package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * HTTP: authenticates an account.
 */
@TlvMsg(moduleId = 8192, msgCode = 3)
public class AuthReq extends TlvSignal {
    @TlvField(tag = 1)
    private Long yunvaId;
    /**
     * The password is held as a plain String, and its getter returns it as is.
     */
    @TlvField(tag = 2)
    private String password;

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
