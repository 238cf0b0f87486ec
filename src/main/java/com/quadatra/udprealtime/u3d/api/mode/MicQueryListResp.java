/*
 * Holds one MicInfo list for Unity; the setter keeps the given list itself, and the getter returns
 * it uncopied and unchecked.
 */
package com.quadatra.udprealtime.u3d.api.mode;

import com.quadatra.voice.lib.model.MicInfo;

import java.util.List;

/**
 * Sent to Unity as onMicQueryListResp.
 */
public class MicQueryListResp {

    private List<MicInfo> userMicInfos;

    public List<MicInfo> getUserMicInfos() {
        return userMicInfos;
    }

    public void setUserMicInfos(List<MicInfo> userMicInfos) {
        this.userMicInfos = userMicInfos;
    }
}
