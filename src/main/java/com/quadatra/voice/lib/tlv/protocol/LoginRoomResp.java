/*
 * Reply in module 1, code 2, to the join request's code 1. It carries a result code and message
 * text, then the UDP endpoint and session id. The session id here is the value HeartbeatReq in the
 * same package sends as its tag 1 field, which ties the UDP heartbeats to this login.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Login reply; on result 0 it names the UDP address and the session id the UDP heartbeats carry.
 */
@TlvMsg(moduleId = 1, msgCode = 2)
public class LoginRoomResp extends TlvSignal {
    /**
     * Boxed Integer, so an unset result stays null rather than reading as 0, the value the class
     * comment treats as success.
     */
    @TlvField(tag = 1)
    private Integer result;
    @TlvField(tag = 2)
    private String msg;
    @TlvField(tag = 3)
    private String udpHost;
    /**
     * udpHost and udpPort together form the UDP destination, and each is null until set.
     */
    @TlvField(tag = 4)
    private Integer udpPort;
    @TlvField(tag = 5)
    private String sessionId;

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

    public String getUdpHost() {
        return udpHost;
    }

    public void setUdpHost(String udpHost) {
        this.udpHost = udpHost;
    }

    public Integer getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(Integer udpPort) {
        this.udpPort = udpPort;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
