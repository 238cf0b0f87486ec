/*
 * Room message sent as module 5, message code 5; every other message in this package uses module
 * 1. It has fifteen tagged fields numbered 1 to 15 without gaps. The first three name the sender
 * and room, msgType picks the kind of payload, and the rest hold the payload and its metadata.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.v1.TlvField;
import com.renvatec.tlv.v1.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * A room message over UDP: audio (msgType 0) or text/voice link (1..3). The server relays it unchanged to the room's other members.
 */
@TlvMsg(moduleId = 5, msgCode = 5)
public class SendMessageReq extends TlvSignal {
    /**
     * appId, roomId and userId keep the same meanings and tags 1 to 3 as in LoginRoomReq, so each
     * message names its own room.
     */
    @TlvField(tag = 1)
    private String appId;
    @TlvField(tag = 2)
    private String roomId;
    @TlvField(tag = 3)
    private String userId;
    /**
     * msgType is read together with msgBody, textMsg and voiceUrl, since the payload sits in
     * whichever of these the sender fills.
     */
    @TlvField(tag = 4)
    private Byte msgType;
    /**
     * Raw byte array. The getter and setter pass the same array reference, so changing the array
     * after setting it also changes this message.
     */
    @TlvField(tag = 5)
    private byte[] msgBody;
    @TlvField(tag = 6)
    private String textMsg;
    @TlvField(tag = 7)
    private String voiceUrl;
    /**
     * Three free string slots under tags 8 to 10, with no meaning given by this class.
     */
    @TlvField(tag = 8)
    private String ext1;
    @TlvField(tag = 9)
    private String ext2;
    @TlvField(tag = 10)
    private String ext3;
    /**
     * voiceDuration, sampleRate and voiceEncodeType describe voice content. All three are boxed
     * and stay null unless set.
     */
    @TlvField(tag = 11)
    private Integer voiceDuration;
    @TlvField(tag = 12)
    private Integer sampleRate;
    @TlvField(tag = 13)
    private Byte voiceEncodeType;
    /**
     * The field is spelled timestemp and its accessors follow that spelling, so any code or
     * reflection keyed on the name must use it.
     */
    @TlvField(tag = 14)
    private Long timestemp;
    /**
     * agvPower is a String, not a number, so any numeric value travels as text.
     */
    @TlvField(tag = 15)
    private String agvPower;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Byte getMsgType() {
        return msgType;
    }

    public void setMsgType(Byte msgType) {
        this.msgType = msgType;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(byte[] msgBody) {
        this.msgBody = msgBody;
    }

    public String getTextMsg() {
        return textMsg;
    }

    public void setTextMsg(String textMsg) {
        this.textMsg = textMsg;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public String getExt3() {
        return ext3;
    }

    public void setExt3(String ext3) {
        this.ext3 = ext3;
    }

    public Integer getVoiceDuration() {
        return voiceDuration;
    }

    public void setVoiceDuration(Integer voiceDuration) {
        this.voiceDuration = voiceDuration;
    }

    public Integer getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(Integer sampleRate) {
        this.sampleRate = sampleRate;
    }

    public Byte getVoiceEncodeType() {
        return voiceEncodeType;
    }

    public void setVoiceEncodeType(Byte voiceEncodeType) {
        this.voiceEncodeType = voiceEncodeType;
    }

    public Long getTimestemp() {
        return timestemp;
    }

    public void setTimestemp(Long timestemp) {
        this.timestemp = timestemp;
    }

    public String getAgvPower() {
        return agvPower;
    }

    public void setAgvPower(String agvPower) {
        this.agvPower = agvPower;
    }
}
