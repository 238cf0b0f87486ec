/*
 * A plain holder of one message for Unity whose accessors store and return values without checks,
 * so a reader must look at msgType to know which of the body, text, voice and power fields are
 * filled.
 */
package com.quadatra.udprealtime.u3d.api.mode;

/**
 * Sent to Unity as onTextMessageNotify, both for chat messages and for other users' volume
 * (msgType 0, avgPower set).
 */
public class UnityMessageNotity {

    private String appId;
    private String roomId;
    private String userId;
    // 0 音量, 1 文字, 2 语音, 3 文字语音复合
    private byte msgType;
    private String msgBody;
    private String textMsg;
    private String voiceUrl;
    private String ext1;
    private String ext2;
    private String avgPower;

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

    /**
     * A Java byte is signed, so the type codes 0 to 3 read back unchanged, but any code above 127
     * would read back negative.
     */
    public byte getMsgType() {
        return msgType;
    }

    public void setMsgType(byte msgType) {
        this.msgType = msgType;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(String msgBody) {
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

    /**
     * The volume level travels as text, so a reader must parse it; a message built without
     * setAvgPower returns null here.
     */
    public String getAvgPower() {
        return avgPower;
    }

    public void setAvgPower(String avgPower) {
        this.avgPower = avgPower;
    }
}
