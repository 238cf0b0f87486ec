/*
 * Turns outgoing message models into v1 TLV request signals and keeps the models that wait for a
 * server reply. toSignal builds a request with MessageBuilderV1 and fills troop and user ids from
 * AppInfo. For most types it also copies the request header's message id into the model as its
 * serial number and files the model under that number. onResponse later removes the model by that
 * number and passes it to MessageDispatch with the success flag. init must run before toSignal,
 * which otherwise returns null for every message.
 */
package com.quadatra.voice.lib.login;

import android.text.TextUtils;

import com.quadatra.voice.lib.common.AppInfo;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.model.msgv1.Logout;
import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.quadatra.voice.lib.model.msgv1.MicReq;
import com.quadatra.voice.lib.model.msgv1.ModeSettingReq;
import com.quadatra.voice.lib.model.msgv1.MultiMessage;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutReq;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsListReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageReq;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.renvatec.tlv.v1.TlvSignal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageTranslator {
    /**
     * Models waiting for a reply, keyed by the header message id of the request built for them.
     * The map stays null until init runs. Because it is a ConcurrentHashMap, puts and removes from
     * different threads need no outside locking.
     */
    private Map<Long, BaseMessage> pendingMessages;


    /**
     * Creates the map once. A second call keeps the existing map and the entries already waiting
     * in it.
     */
    public void init() {
        if (pendingMessages == null) {
            pendingMessages = new ConcurrentHashMap<>();
        }
    }

    /**
     * Drops every waiting model without dispatching it, so a reply that arrives later finds no
     * entry and onResponse dispatches nothing. Before init it does nothing.
     */
    public void clearPending() {
        if (pendingMessages != null)
            pendingMessages.clear();
    }

    /**
     * Returns null when init has not run, when the message id has no case here, or when a sub-case
     * builds nothing. User ids are read with Long.valueOf on AppInfo's user id, so that id must be
     * a decimal long string or a NumberFormatException is thrown.
     */
    public TlvSignal toSignal(BaseMessage baseMessage) {
        if (pendingMessages == null) {
            return null;
        }
        TlvSignal tlvSignal = null;
        // The message id picks the model class for the casts below, so a model whose class does
        // not match its id raises ClassCastException.
        switch (baseMessage.getMessageId()) {
            case MessageId.MSG_LOOUT: {
                Logout logout = (Logout) baseMessage;
                LogoutReq req = MessageBuilderV1.buildLogoutReq();
                tlvSignal = req;
                req.setTroopsId(AppInfo.getInstance().getTroopsId());
                req.setYunvaId(Long.valueOf(AppInfo.getInstance().getUserId()));

                // The builder's header id becomes the serial number, and that same number is the
                // key onResponse looks up. A model stored under a number already in use replaces
                // the earlier one.
                logout.setMessageSerialNum(req.getHeader().getMessageId());
                pendingMessages.put(logout.getMessageSerialNum(), logout);
            }
            break;
            case MessageId.MSG_MIC_REQ: {
                MicReq micReq = (MicReq) baseMessage;
                com.quadatra.voice.lib.tlv.protocolv1.MicReq req = MessageBuilderV1.buildMicReq();
                tlvSignal = req;
                // The mic type is sent as its decimal string; for example, a mic type of 1 is sent
                // as "1".
                req.setActionType(String.valueOf(micReq.getMicType()));
                req.setTroopsId(AppInfo.getInstance().getTroopsId());
                req.setYunvaId(Long.valueOf(AppInfo.getInstance().getUserId()));

                micReq.setMessageSerialNum(req.getHeader().getMessageId());
                pendingMessages.put(micReq.getMessageSerialNum(), micReq);
            }
            break;
            // Troop list requests are built but not stored, so onResponse finds no model for their
            // replies.
            case MessageId.MSG_GET_TROOPS_LIST_REQ: {
                GetTroopsListReq req = MessageBuilderV1.buildGetTroopsListReq();
                tlvSignal = req;
                req.setTroopsId(AppInfo.getInstance().getTroopsId());
                req.setYunvaId(Long.valueOf(AppInfo.getInstance().getUserId()));
            }
            break;
            case MessageId.MSG_MESSAGE: {
                MultiMessage multiMessage = (MultiMessage) baseMessage;
                TextMessageReq req = MessageBuilderV1.buildTextMessageReq();
                // Stored after the switch only when a request is built, so msgType outside 1 to 3
                // stores nothing.
                multiMessage.setMessageSerialNum(req.getHeader().getMessageId());

                // All three types set troop id, user id and ext3. Text sends the text with null
                // rich text, audio sends the voice URL with null text, and the combined type sends
                // both.
                switch (multiMessage.getMsgType()) {
                    case VoiceConstant.MSG_TYPE_TEXT:
                        req.setText(multiMessage.getTextMsg());
                        req.setExpand(multiMessage.getExt3());
                        req.setTroopsId(AppInfo.getInstance().getTroopsId());
                        req.setYunvaId(Long.valueOf(AppInfo.getInstance().getUserId()));
                        req.setRichText(null);
                        tlvSignal = req;
                        break;
                    case VoiceConstant.MSG_TYPE_AUDIO_RECORD:
                        req.setText(null);
                        req.setExpand(multiMessage.getExt3());
                        req.setTroopsId(AppInfo.getInstance().getTroopsId());
                        req.setYunvaId(Long.valueOf(AppInfo.getInstance().getUserId()));
                        req.setRichText(multiMessage.getVoiceUrl());
                        tlvSignal = req;
                        break;
                    case VoiceConstant.MSG_TYPE_TEXT_AND_AUDIO_RECORD:
                        req.setText(multiMessage.getTextMsg());
                        req.setExpand(multiMessage.getExt3());
                        req.setTroopsId(AppInfo.getInstance().getTroopsId());
                        req.setYunvaId(Long.valueOf(AppInfo.getInstance().getUserId()));
                        req.setRichText(multiMessage.getVoiceUrl());
                        tlvSignal = req;
                        break;
                    default:
                        break;
                }
                if (tlvSignal != null) {
                    pendingMessages.put(multiMessage.getMessageSerialNum(), multiMessage);
                }
            }
            break;
            case MessageId.MSG_MIC_MODE_SETTING: {
                // With an empty user id no request is built and null is returned, which keeps the
                // Long.valueOf below from running on an empty string.
                if (!TextUtils.isEmpty(AppInfo.getInstance().getUserId())) {
                    ModeSettingReq modeSettingReq = (ModeSettingReq) baseMessage;
                    com.quadatra.voice.lib.tlv.protocolv1.ModeSettingReq req = MessageBuilderV1.buildModeSettingReq();
                    tlvSignal = req;
                    // The mic mode is narrowed to a byte, so only its low eight bits reach the
                    // signal.
                    req.setMode((byte) modeSettingReq.getMicMode());
                    req.setYunvaId(Long.valueOf(AppInfo.getInstance().getUserId()));
                    req.setNickname(AppInfo.getInstance().getNickname());
                    req.setLeaderMode(modeSettingReq.getLeaderMode());
                    req.setNickname(AppInfo.getInstance().getNickname());

                    modeSettingReq.setMessageSerialNum(req.getHeader().getMessageId());
                    pendingMessages.put(modeSettingReq.getMessageSerialNum(), modeSettingReq);
                }
            }
            break;
            // Shutup requests take the target id from the model rather than from AppInfo and are
            // not stored for onResponse.
            case MessageId.MSG_SHUTUP_REQ: {
                ShutupReq req = MessageBuilderV1.buildShutupReq();
                tlvSignal = req;
                com.quadatra.voice.lib.model.msgv1.ShutupReq src = (com.quadatra.voice.lib.model.msgv1.ShutupReq) baseMessage;
                req.setType(src.getType());
                req.setTargetYunvaId(Long.valueOf(src.getTargetUserId()));
                req.setTimeout(src.getTimeout());
                req.setMsgType(src.getMsgType());
            }
            break;
            default:
                tlvSignal = null;
                break;
        }
        return tlvSignal;
    }

    /**
     * Removal and dispatch happen in one step, so a second reply with the same serial number finds
     * nothing. Serial numbers that are not waiting are ignored. init must have run first.
     */
    public void onResponse(long msgSerialNum, boolean success) {
        BaseMessage message = pendingMessages.remove(msgSerialNum);

        if (message != null) {
            MessageDispatch.getInstance().dispatchMessage(success, message.getMessageId(), message);
        }
    }
}
