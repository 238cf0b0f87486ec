/*
 * Holds one troop chat message of text, voice or both under MSG_MESSAGE, built on the send base.
 * Two extension strings carry extra info, one for received and one for sent messages. Every field
 * is a plain getter and setter pair with no checks.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 消息: sent from a page and received from other troop members under MSG_MESSAGE.
 */
public class MultiMessage extends BaseSendMessage {

    // 1 文字, 2 语音, 3 文字语音复合
    private byte msgType;
    /**
     * Nothing here ties textMsg or voiceUrl to msgType; either may stay null whatever the type,
     * and a setter accepts any value.
     */
    private String textMsg;
    private String voiceUrl;
    // 收到的消息的扩展信息
    private String ext2;
    // 发送的消息的扩展信息
    private String ext3;

    public MultiMessage() {
        super(MessageId.MSG_MESSAGE);
    }

    public byte getMsgType() {
        return msgType;
    }

    public void setMsgType(byte msgType) {
        this.msgType = msgType;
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
}
