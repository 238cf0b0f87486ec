package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

/**
 * 排麦模式变化通知; userId is the user who changed it.
 */
public class ModeChangeNotify extends BaseSendMessage {

    /**
     * 排麦模式. Both modes are boxed like the wire fields, so an absent one stays null.
     */
    private Byte mode;
    private Byte leaderMode;
    private String nickname;

    public ModeChangeNotify() {
        super(MessageId.MSG_MODE_CHANGE_NOTIFY);
    }

    public Byte getMode() {
        return mode;
    }

    public void setMode(Byte mode) {
        this.mode = mode;
    }

    public Byte getLeaderMode() {
        return leaderMode;
    }

    public void setLeaderMode(Byte leaderMode) {
        this.leaderMode = leaderMode;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
