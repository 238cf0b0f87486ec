/*
 * Creates the v1 troop signals with their headers filled in. Each build method constructs a
 * signal, and withHeader asks TlvManagerV1 for a header from that signal's own message code and
 * module id. Most build methods return the signal with only its header set, so the caller fills
 * the body; the auth, user-info and troop-info builders also set the fields given as arguments.
 * v1ClassList holds only the v1 signal classes, and MessageBuilder appends it after its own
 * classes for type registration.
 */
package com.quadatra.voice.lib.tlv;

import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatResp;
import com.quadatra.voice.lib.tlv.protocolv1.LoginReq;
import com.quadatra.voice.lib.tlv.protocolv1.LoginResp;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutReq;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicReq;
import com.quadatra.voice.lib.tlv.protocolv1.MicResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicStateNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ModeChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ModeSettingReq;
import com.quadatra.voice.lib.tlv.protocolv1.ModeSettingResp;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupReq;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupResp;
import com.quadatra.voice.lib.tlv.protocolv1.TroopsChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.UserStateNotify;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetGmgcUserInfoReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetGmgcUserInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsListReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsListResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageResp;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the v1 (troops) signals, each with a fresh header and so a new message id.
 */
public class MessageBuilderV1 {

    /**
     * Every signal class of both protocols (MessageBuilder.builderMessageClassList).
     */
    public static List<Class> builderMessageClassList() {
        // Delegates to MessageBuilder, which appends v1ClassList; MessageBuilder never calls this
        // method back, so the two do not loop, and both entry points give equal combined lists.
        return MessageBuilder.builderMessageClassList();
    }

    /**
     * Every v1 signal class, TCP and HTTP.
     */
    static List<Class> v1ClassList() {
        // A new list on each call, so a caller may change it without affecting later calls.
        List<Class> list = new ArrayList<>();
        list.add(HeartbeatReq.class);
        list.add(HeartbeatResp.class);
        list.add(LoginReq.class);
        list.add(LoginResp.class);
        list.add(LogoutReq.class);
        list.add(LogoutResp.class);
        list.add(MicReq.class);
        list.add(MicResp.class);
        list.add(UserStateNotify.class);
        list.add(ModeSettingReq.class);
        list.add(ModeSettingResp.class);
        list.add(ModeChangeNotify.class);
        list.add(TroopsChangeNotify.class);
        list.add(MicStateNotify.class);
        list.add(ShutupReq.class);
        list.add(ShutupResp.class);
        list.add(ShutupNotify.class);
        list.add(GetTroopsListReq.class);
        list.add(GetTroopsListResp.class);
        list.add(TextMessageReq.class);
        list.add(TextMessageResp.class);
        list.add(TextMessageNotify.class);
        list.add(VoiceMessageReq.class);
        list.add(VoiceMessageResp.class);
        list.add(VoiceMessageNotify.class);
        list.add(RegisterReq.class);
        list.add(RegisterResp.class);
        list.add(AuthReq.class);
        list.add(AuthResp.class);
        list.add(GetGmgcUserInfoReq.class);
        list.add(GetGmgcUserInfoResp.class);
        list.add(GetTroopsInfoReq.class);
        list.add(GetTroopsInfoResp.class);
        // 33 classes; a signal class left out here is missing from the combined list as well.
        return list;
    }

    private static <T extends TlvSignal> T withHeader(T signal) {
        // The signal supplies its own message code and module id, so this one helper serves every
        // signal type; the signal must be constructed before its header can be built.
        signal.setHeader(TlvManagerV1.getInstance().buildHeader(signal.getMsgCode(), signal.getModuleId()));
        return signal;
    }

    public static HeartbeatReq buildHeartbeatReq() {
        // Header only; no body field is set here.
        return withHeader(new HeartbeatReq());
    }

    public static LoginReq buildLoginReq() {
        // Header only; the caller fills the login body before sending.
        return withHeader(new LoginReq());
    }

    public static LogoutReq buildLogoutReq() {
        return withHeader(new LogoutReq());
    }

    public static MicReq buildMicReq() {
        return withHeader(new MicReq());
    }

    public static VoiceMessageReq buildVoiceMessageReq() {
        return withHeader(new VoiceMessageReq());
    }

    public static TextMessageReq buildTextMessageReq() {
        return withHeader(new TextMessageReq());
    }

    public static ModeSettingReq buildModeSettingReq() {
        return withHeader(new ModeSettingReq());
    }

    public static ShutupReq buildShutupReq() {
        return withHeader(new ShutupReq());
    }

    public static GetTroopsListReq buildGetTroopsListReq() {
        return withHeader(new GetTroopsListReq());
    }

    public static RegisterReq buildRegisterReq() {
        return withHeader(new RegisterReq());
    }

    public static AuthReq buildAuthReq(Long yunvaId, String password) {
        // yunvaId is boxed, so a null id is passed through as it is.
        AuthReq req = withHeader(new AuthReq());
        req.setYunvaId(yunvaId);
        req.setPassword(password);
        return req;
    }

    /**
     * thirdUserInfo is the third-party user as JSON.
     */
    public static GetGmgcUserInfoReq buildGetGmgcUserInfoReq(String thirdUserInfo) {
        GetGmgcUserInfoReq req = withHeader(new GetGmgcUserInfoReq());
        // The JSON string is stored unchanged; nothing parses or checks it here.
        req.setThirdUserInfo(thirdUserInfo);
        return req;
    }

    public static GetTroopsInfoReq buildGetTroopsInfoReq(String roomId) {
        GetTroopsInfoReq req = withHeader(new GetTroopsInfoReq());
        // roomId is the only body field set here; the rest is left to the caller.
        req.setRoomId(roomId);
        return req;
    }
}
