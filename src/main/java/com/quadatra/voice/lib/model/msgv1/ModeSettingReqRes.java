/*
 * Received reply bound to MSG_MIC_MODE_SETTING_RES; it adds no fields to its receive base.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * Reply to ModeSettingReq.
 */
public class ModeSettingReqRes extends BaseRevMessage {

    public ModeSettingReqRes() {
        super(MessageId.MSG_MIC_MODE_SETTING_RES);
    }
}
