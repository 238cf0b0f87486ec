/*
 * Holds one chat message under id 18, naming app, room and user through BaseSendMessage. msgType
 * labels the content with the codes in its comment, beside a byte body, text, a voice url, three
 * free ext strings and an optional duration.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 消息: sent by the caller and received from other members under the same id.
 */
public class MultiMessage extends BaseSendMessage {

    // 0 实时语音, 1 文字, 2 语音, 3 文字语音复合
    private byte msgType;
    /**
     * Raw payload bytes, kept by reference: the setter stores the caller's array and the getter
     * hands back that same array, so later changes to it show through.
     */
    private byte[] msgBody;
    private String textMsg;
    private String voiceUrl;
    private String ext1;
    private String ext2;
    private String ext3;
    // 语音时长, 未设置时为null
    private Integer voiceDuration;

    public MultiMessage() {
        // msgType is a primitive byte, so a new message reads 0, real-time voice, until it is set.
        super(18);
    }

    public byte getMsgType() {
        return msgType;
    }

    public void setMsgType(byte msgType) {
        this.msgType = msgType;
    }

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

    /**
     * Boxed, so null means no duration was set, unlike the primitive msgType.
     */
    public Integer getVoiceDuration() {
        return voiceDuration;
    }

    public void setVoiceDuration(Integer voiceDuration) {
        this.voiceDuration = voiceDuration;
    }
}
