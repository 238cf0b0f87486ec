package com.quadatra.voice.lib.tlv;

import com.quadatra.voice.lib.common.AppInfo;
import com.quadatra.voice.lib.tlv.protocol.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocol.HeartbeatResp;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomResp;
import com.quadatra.voice.lib.tlv.protocol.OnMicReq;
import com.quadatra.voice.lib.tlv.protocol.OnMicResp;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocol.notify.LoginRoomNotify;
import com.quadatra.voice.lib.tlv.protocol.notify.LogoutRoomNotify;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the v2 (room) signals, each with a fresh header and so a new message id.
 */
public class MessageBuilder {

    /**
     * Every v2 signal class and every v1 one, for TlvManagerV1.addTypeMetaCache, which keeps only
     * the first list it is given: a game may run a Unity session (v2) and a page (v1) in one
     * process, and the two protocols' module ids do not overlap.
     */
    public static List<Class> builderMessageClassList() {
        List<Class> list = new ArrayList<>();
        list.add(LoginRoomReq.class);
        list.add(LoginRoomResp.class);
        list.add(LogoutRoomReq.class);
        list.add(LogoutRoomResp.class);
        list.add(OnMicReq.class);
        list.add(OnMicResp.class);
        list.add(SendMessageReq.class);
        list.add(HeartbeatReq.class);
        list.add(HeartbeatResp.class);
        list.add(LoginRoomNotify.class);
        list.add(LogoutRoomNotify.class);
        list.addAll(MessageBuilderV1.v1ClassList());
        return list;
    }

    private static <T extends TlvSignal> T withHeader(T signal) {
        signal.setHeader(TlvManagerV1.getInstance().buildHeader(signal.getMsgCode(), signal.getModuleId()));
        return signal;
    }

    /**
     * The app id comes from AppInfo; the caller sets room and user.
     */
    public static LoginRoomReq builderLoginRoomReq() {
        LoginRoomReq req = withHeader(new LoginRoomReq());
        req.setAppId(AppInfo.getInstance().getAppId());
        return req;
    }

    public static LogoutRoomReq builderLogoutRoomReq() {
        return withHeader(new LogoutRoomReq());
    }

    public static OnMicReq builderMicReq(byte micType) {
        OnMicReq req = withHeader(new OnMicReq());
        req.setMicType(micType);
        return req;
    }

    /**
     * The app id comes from AppInfo; the caller sets the rest.
     */
    public static SendMessageReq builderSendMessageReq() {
        SendMessageReq req = withHeader(new SendMessageReq());
        req.setAppId(AppInfo.getInstance().getAppId());
        return req;
    }

    /**
     * type is the connection type ("TCP" or "UDP") the beat goes out on.
     */
    public static HeartbeatReq builerHeartbeatRep(String type) {
        HeartbeatReq req = withHeader(new HeartbeatReq());
        req.setType(type);
        return req;
    }
}
