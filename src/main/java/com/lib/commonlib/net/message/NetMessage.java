package com.lib.commonlib.net.message;

/**
 * One frame on the wire: a whole TLV frame over TCP, one datagram over UDP.
 */
public class NetMessage {

    private byte[] data;

    public NetMessage() {
    }

    public NetMessage(byte[] data) {
        this.data = data;
    }

    /**
     * Refills this message with other bytes, so one instance can be reused for every send.
     */
    public void fromData(byte[] data) {
        this.data = data;
    }

    public byte[] getBytes() {
        return data;
    }
}
