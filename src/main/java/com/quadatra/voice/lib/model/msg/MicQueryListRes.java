/*
 * Response message carrying a list of MicInfo entries; its constructor passes 16 to BaseMessage.
 * The list stays null until setMicInfoList is called.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.MicInfo;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;

import java.util.List;

/**
 * 麦序查询返回
 */
public class MicQueryListRes extends BaseMessage {

    private List<MicInfo> micInfoList;

    public MicQueryListRes() {
        super(16);
    }

    public List<MicInfo> getMicInfoList() {
        return micInfoList;
    }

    public void setMicInfoList(List<MicInfo> micInfoList) {
        this.micInfoList = micInfoList;
    }
}
