/*
 * Outgoing request tagged MSG_MIC_MODE_SETTING, with an int mic mode and a boxed leader mode.
 * leaderMode is a Byte and stays null until set, whereas micMode defaults to 0.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 设置排麦模式
 */
public class ModeSettingReq extends BaseSendMessage {

    private int micMode;

    private Byte leaderMode;

    public ModeSettingReq() {
        super(MessageId.MSG_MIC_MODE_SETTING);
    }

    public int getMicMode() {
        return micMode;
    }

    public void setMicMode(int micMode) {
        this.micMode = micMode;
    }

    public Byte getLeaderMode() {
        return leaderMode;
    }

    public void setLeaderMode(Byte leaderMode) {
        this.leaderMode = leaderMode;
    }
}
