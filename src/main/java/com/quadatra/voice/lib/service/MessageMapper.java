/*
 * Translates between the app's BaseMessage objects and TLV protocol signals in both directions.
 * buildSignal turns an outgoing request into a signal and records the request in a pending map,
 * keyed by the signal header's message id. dispatchPending later takes a request out of that map
 * by id and hands it to MessageDispatch with a success flag. parseSignal builds a fresh result or
 * notify object from each incoming signal. initPending must run first: before it, buildSignal
 * returns null and dispatchPending reads a null map.
 */
package com.quadatra.voice.lib.service;

import android.text.TextUtils;

import com.quadatra.voice.lib.common.AppInfo;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.model.msg.Login;
import com.quadatra.voice.lib.model.msg.LoginNotify;
import com.quadatra.voice.lib.model.msg.LoginRes;
import com.quadatra.voice.lib.model.msg.Logout;
import com.quadatra.voice.lib.model.msg.LogoutNotify;
import com.quadatra.voice.lib.model.msg.LogoutRes;
import com.quadatra.voice.lib.model.msg.MicReq;
import com.quadatra.voice.lib.model.msg.MicReqRes;
import com.quadatra.voice.lib.model.msg.MultiMessage;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomResp;
import com.quadatra.voice.lib.tlv.protocol.OnMicReq;
import com.quadatra.voice.lib.tlv.protocol.OnMicResp;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocol.notify.LoginRoomNotify;
import com.quadatra.voice.lib.tlv.protocol.notify.LogoutRoomNotify;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.renvatec.tlv.v1.TlvSignal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageMapper {
    /**
     * Keyed by the header message id of each built signal, which is also written back onto the
     * message as its serial number. Entries stay until dispatchPending removes them or
     * clearPending empties the map.
     */
    private Map<Long, BaseMessage> pendingMessages;

    /**
     * Creates the map only once, so repeat calls keep any requests already pending.
     */
    public void initPending() {
        if (pendingMessages == null) {
            pendingMessages = new ConcurrentHashMap<>();
        }
    }

    /**
     * Empties the map but keeps it, so buildSignal still works afterwards. Does nothing if
     * initPending never ran.
     */
    public void clearPending() {
        if (pendingMessages != null) {
            pendingMessages.clear();
        }
    }

    /**
     * Switches on the message's id: 1 login, 3 logout, 5 mic request, 18 multi message. Each case
     * builds a fresh request, copies fields into it, writes the header id back as the message's
     * serial number and records the message as pending. Returns null, recording nothing, when the
     * map is not created yet or the id matches no case.
     */
    public TlvSignal buildSignal(BaseMessage message) {
        TlvSignal signal = null;
        if(pendingMessages != null){
            switch (message.getMessageId()) {
                case 1:
                    Login login = (Login) message;
                    // Login also stores the app, room and user ids in the shared AppInfo. The app
                    // id is not set on the request itself.
                    AppInfo.getInstance().setAppId(login.getAppId());
                    AppInfo.getInstance().setRoomId(login.getRoomId());
                    AppInfo.getInstance().setUserId(login.getUserId());
                    LoginRoomReq loginRoomReq = MessageBuilder.builderLoginRoomReq();
                    signal = loginRoomReq;
                    loginRoomReq.setRoomId(login.getRoomId());
                    loginRoomReq.setUserId(login.getUserId());
                    // The serial number is read from the built header so that a reply with the
                    // same header id can find this message through dispatchPending.
                    login.setMessageSerialNum(loginRoomReq.getHeader().getMessageId());
                    pendingMessages.put(
                            login.getMessageSerialNum(),
                            login);
                    break;
                case 3:
                    Logout logout = (Logout) message;
                    LogoutRoomReq logoutRoomReq = MessageBuilder.builderLogoutRoomReq();
                    signal = logoutRoomReq;
                    logoutRoomReq.setRoomId(logout.getRoomId());
                    logoutRoomReq.setUserId(logout.getUserId());
                    logout.setMessageSerialNum(logoutRoomReq.getHeader().getMessageId());
                    pendingMessages.put(
                            logout.getMessageSerialNum(),
                            logout);
                    break;
                case 5:
                    MicReq micReq = (MicReq) message;
                    // Only the mic type goes into the request; no room or user id is set here.
                    OnMicReq onMicReq = MessageBuilder.builderMicReq(micReq.getMicType());
                    signal = onMicReq;
                    micReq.setMessageSerialNum(onMicReq.getHeader().getMessageId());
                    pendingMessages.put(
                            micReq.getMessageSerialNum(),
                            micReq);
                    break;
                case 18:
                    MultiMessage multiMessage = (MultiMessage) message;
                    SendMessageReq messageReq = MessageBuilder.builderSendMessageReq();
                    signal = messageReq;
                    messageReq.setMsgType(multiMessage.getMsgType());

                    // Cuts text longer than MAX_MESSAGE_TEXT_LEN down to its first
                    // MAX_MESSAGE_TEXT_LEN characters. For example, a text one character over the
                    // limit loses its last character. The caller's message is changed too, so the
                    // pending copy matches what was sent. Null or empty text skips the check and
                    // passes through unchanged.
                    if (!TextUtils.isEmpty(multiMessage.getTextMsg()) && (multiMessage.getTextMsg().length() > VoiceConstant.MAX_MESSAGE_TEXT_LEN)) {
                        multiMessage.setTextMsg(multiMessage.getTextMsg().substring(0, VoiceConstant.MAX_MESSAGE_TEXT_LEN));
                    }

                    messageReq.setTextMsg(multiMessage.getTextMsg());
                    messageReq.setMsgBody(multiMessage.getMsgBody());
                    messageReq.setVoiceUrl(multiMessage.getVoiceUrl());
                    messageReq.setExt1(multiMessage.getExt1());
                    messageReq.setExt2(multiMessage.getExt2());
                    messageReq.setExt3(multiMessage.getExt3());
                    messageReq.setVoiceDuration(multiMessage.getVoiceDuration());
                    multiMessage.setMessageSerialNum(messageReq.getHeader().getMessageId());
                    pendingMessages.put(
                            multiMessage.getMessageSerialNum(),
                            multiMessage);
                    break;
            }
        }
        return signal;
    }

    /**
     * Removing by id means each pending message is dispatched at most once; an unknown or already
     * handled id does nothing. There is no null check, so initPending must have run.
     */
    public void dispatchPending(long msgId, boolean success) {
        BaseMessage pendMessage = pendingMessages.remove(msgId);
        if(pendMessage != null){
            MessageDispatch.getInstance().dispatchMessage(
                    success,
                    pendMessage.getMessageId(),
                    pendMessage);
        }
    }

    /**
     * Switches on the header msg code, which uses a different numbering from buildSignal's message
     * ids. Returns null for a null signal or an unhandled code. Each case copies the signal's
     * fields and its header message id, stored as the serial number, so dispatchPending can match
     * it.
     */
    public BaseMessage parseSignal(TlvSignal tlvSignal) {
        BaseMessage message = null;
        if (tlvSignal != null) {
            switch (tlvSignal.getHeader().getMsgCode()) {
                case 2:
                    LoginRoomResp loginRoomResp = (LoginRoomResp) tlvSignal;
                    LoginRes loginRes = new LoginRes();
                    message = loginRes;
                    loginRes.setMsg(loginRoomResp.getMsg());
                    loginRes.setResult(loginRoomResp.getResult());
                    loginRes.setMessageSerialNum(loginRoomResp.getHeader().getMessageId());
                    break;
                case 7:
                    LoginRoomNotify loginRoomNotify = (LoginRoomNotify) tlvSignal;
                    LoginNotify loginNotify = new LoginNotify();
                    message = loginNotify;
                    loginNotify.setType(loginRoomNotify.getType());
                    loginNotify.setAppId(loginRoomNotify.getAppId());
                    loginNotify.setRoomId(loginRoomNotify.getRoomId());
                    loginNotify.setUserId(loginRoomNotify.getUserId());
                    loginNotify.setMessageSerialNum(loginRoomNotify.getHeader().getMessageId());
                    break;
                case 4:
                    LogoutRoomResp logoutRoomResp = (LogoutRoomResp) tlvSignal;
                    LogoutRes logoutRes = new LogoutRes();
                    message = logoutRes;
                    logoutRes.setResult(logoutRoomResp.getResult());
                    logoutRes.setMsg(logoutRoomResp.getMsg());
                    logoutRes.setMessageSerialNum(logoutRoomResp.getHeader().getMessageId());
                    break;
                case 9:
                    LogoutRoomNotify logoutRoomNotify = (LogoutRoomNotify) tlvSignal;
                    LogoutNotify logoutNotify = new LogoutNotify();
                    message = logoutNotify;
                    logoutNotify.setAppId(logoutRoomNotify.getAppId());
                    logoutNotify.setRoomId(logoutRoomNotify.getRoomId());
                    logoutNotify.setUserId(logoutRoomNotify.getUserId());
                    logoutNotify.setMessageSerialNum(logoutRoomNotify.getHeader().getMessageId());
                    break;
                case 22:
                    OnMicResp onMicResp = (OnMicResp) tlvSignal;
                    MicReqRes micReqRes = new MicReqRes();
                    message = micReqRes;
                    micReqRes.setMicType(onMicResp.getMicType());
                    micReqRes.setMsg(onMicResp.getMsg());
                    micReqRes.setResult(onMicResp.getResult());
                    micReqRes.setMessageSerialNum(onMicResp.getHeader().getMessageId());
                    break;
                // Code 5 here is an incoming SendMessageReq, while id 5 in buildSignal is a mic
                // request. The SendMessageReq is mapped back to MultiMessage, and this time the
                // app, user and room ids are filled in, which buildSignal never sets.
                case 5:
                    SendMessageReq messageReq = (SendMessageReq) tlvSignal;
                    MultiMessage multiMessage = new MultiMessage();
                    message = multiMessage;
                    multiMessage.setAppId(messageReq.getAppId());
                    multiMessage.setUserId(messageReq.getUserId());
                    multiMessage.setRoomId(messageReq.getRoomId());
                    multiMessage.setMsgType(messageReq.getMsgType());
                    multiMessage.setMsgBody(messageReq.getMsgBody());
                    multiMessage.setTextMsg(messageReq.getTextMsg());
                    multiMessage.setVoiceUrl(messageReq.getVoiceUrl());
                    multiMessage.setExt1(messageReq.getExt1());
                    multiMessage.setExt2(messageReq.getExt2());
                    multiMessage.setExt3(messageReq.getExt3());
                    multiMessage.setVoiceDuration(messageReq.getVoiceDuration());
                    multiMessage.setMessageSerialNum(messageReq.getHeader().getMessageId());
                    break;
            }
        }
        return message;
    }


}
