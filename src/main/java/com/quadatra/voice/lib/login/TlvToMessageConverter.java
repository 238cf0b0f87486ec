/*
 * Converts incoming v1 TLV signals into the app's message models, chosen by the header's message
 * code. It copies result fields and turns numeric user ids into strings. Some fields come from
 * AppInfo rather than the signal: login fills password and user id, user state fills app and room
 * id, and chat messages fill room id. Embedded user details arrive as JSON strings and are parsed
 * with DataJsonTranslation. A null signal or a code with no case yields null.
 */
package com.quadatra.voice.lib.login;

import com.quadatra.voice.lib.common.AppInfo;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.model.msgv1.LogoutRes;
import com.quadatra.voice.lib.model.msgv1.MessageRes;
import com.quadatra.voice.lib.model.msgv1.MicReqRes;
import com.quadatra.voice.lib.model.msgv1.ModeSettingReqRes;
import com.quadatra.voice.lib.model.msgv1.MultiMessage;
import com.quadatra.voice.lib.model.msgv1.UserInfo;
import com.quadatra.voice.lib.model.msgv1.UserMicInfo;
import com.quadatra.voice.lib.tlv.protocolv1.LoginResp;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicStateNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ModeChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ModeSettingResp;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupResp;
import com.quadatra.voice.lib.tlv.protocolv1.TroopsChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.UserStateNotify;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsListResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageResp;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.renvatec.tlv.v1.TlvSignal;

import java.util.ArrayList;
import java.util.List;

public class TlvToMessageConverter {

	public BaseMessage toMessage(TlvSignal msg) {
		if (msg == null)
			return null;
		BaseMessage message = null;
		// Each code expects one signal class and casts to it. A signal whose class does not match
		// its code raises ClassCastException.
		switch (msg.getHeader().getMsgCode()) {
			case 4: {
				LoginResp loginResp = (LoginResp) msg;
				LoginRes loginRes = new LoginRes();
				message = loginRes;
				loginRes.setMsg(loginResp.getMsg());
				loginRes.setResult(loginResp.getResult());
				loginRes.setLeaderId(loginResp.getLeaderId());
				loginRes.setLeaderMode(loginResp.getLeaderMode());
				loginRes.setMode(loginResp.getMode());
				// The password and user id are not in the login response; they are copied from
				// AppInfo.
				loginRes.setPassword(AppInfo.getInstance().getPassword());
				loginRes.setUserId(AppInfo.getInstance().getUserId());
			}
			break;
			case 6: {
				LogoutResp logoutResp = (LogoutResp) msg;
				LogoutRes res = new LogoutRes();
				message = res;
				res.setMsg(logoutResp.getMsg());
				res.setResult(logoutResp.getResult());
			}
			break;
			case 16: {
				MicResp micResp = (MicResp) msg;
				MicReqRes micReqRes = new MicReqRes();
				message = micReqRes;
				micReqRes.setResult(micResp.getResult());
				micReqRes.setMsg(micResp.getMsg());
				// Only an action type equal to the string "1" counts as mic up. Any other value,
				// including null, is treated as mic down.
				if (String.valueOf(1).equals(micResp.getActionType()))
					micReqRes.setMicType(VoiceConstant.MIC_TYPE_UP);
				else
					micReqRes.setMicType(VoiceConstant.MIC_TYPE_DOWN);
			}
			break;
			case 35: {
				MicStateNotify micStateNotify = (MicStateNotify) msg;
				com.quadatra.voice.lib.model.msgv1.MicStateNotify micStateNotifyResult = new com.quadatra.voice.lib.model.msgv1.MicStateNotify();
				message = micStateNotifyResult;
				micStateNotifyResult.setActionType(Integer.valueOf(micStateNotify.getActionType()));
				micStateNotifyResult.setUserId(String.valueOf(micStateNotify.getYunvaId()));
				// The user info comes as a JSON string and is parsed into a UserInfo object.
				micStateNotifyResult.setUserInfo(DataJsonTranslation.jsonToObject(micStateNotify.getUserInfo(), UserInfo.class));
			}
			break;
			case 22: {
				ModeSettingResp resp = (ModeSettingResp) msg;
				ModeSettingReqRes res = new ModeSettingReqRes();
				message = res;
				res.setMsg(resp.getMsg());
				res.setResult(resp.getResult());
			}
			break;
			case 23: {
				ModeChangeNotify resp = (ModeChangeNotify) msg;
				com.quadatra.voice.lib.model.msgv1.ModeChangeNotify res = new com.quadatra.voice.lib.model.msgv1.ModeChangeNotify();
				message = res;
				res.setLeaderMode(resp.getLeaderMode());
				res.setMode(resp.getMode());
				res.setNickname(resp.getNickname());
				res.setUserId(String.valueOf(resp.getYunvaId()));
			}
			break;
			case 32: {
				GetTroopsListResp resp = (GetTroopsListResp) msg;
				com.quadatra.voice.lib.model.msgv1.GetTroopsListResp res = new com.quadatra.voice.lib.model.msgv1.GetTroopsListResp();
				res.setMsg(resp.getMsg());
				res.setResult(resp.getResult());
				List<UserMicInfo> infoList = new ArrayList<>();

				// A missing user list becomes an empty list, so this model never carries a null
				// list. Each entry is a JSON string parsed into one UserMicInfo.
				if (resp.getThirdUsers() != null) {
					for (String s : resp.getThirdUsers()) {
						infoList.add(DataJsonTranslation.jsonToObject(s, UserMicInfo.class));
					}
				}
				res.setThirdUsers(infoList);
				message = res;
			}
			break;
			case 33: {
				TroopsChangeNotify resp = (TroopsChangeNotify) msg;
				com.quadatra.voice.lib.model.msgv1.TroopsChangeNotify res = new com.quadatra.voice.lib.model.msgv1.TroopsChangeNotify();
				res.setChangeType(resp.getChangeType());
				res.setUserInfo(DataJsonTranslation.jsonToObject(resp.getUserInfo(), UserInfo.class));
				res.setUserId(String.valueOf(resp.getYunvaId()));
				res.setTroopsId(resp.getTroopsId());
				message = res;
			}
			break;
			case 19: {
				UserStateNotify resp = (UserStateNotify) msg;
				com.quadatra.voice.lib.model.msgv1.UserStateNotify res = new com.quadatra.voice.lib.model.msgv1.UserStateNotify();
				message = res;
				// App and room id are not part of this notify; they come from AppInfo, whose room
				// id WebViewBridge sets when the page sends a login.
				res.setAppId(AppInfo.getInstance().getAppId());
				res.setRoomId(AppInfo.getInstance().getRoomId());
				res.setUserId(String.valueOf(resp.getYunvaId()));
				res.setMsg(resp.getMsg());
				res.setState(resp.getState());
				res.setTroopsId(resp.getTroopsId());
				res.setType(resp.getType());
			}
			break;
			case 37: {
				ShutupResp resp = (ShutupResp) msg;
				com.quadatra.voice.lib.model.msgv1.ShutupResp res = new com.quadatra.voice.lib.model.msgv1.ShutupResp();
				message = res;
				// The header message id is copied into the serial number here and in the shutup
				// notify case; the other cases leave it unset.
				res.setMessageSerialNum(resp.getHeader().getMessageId());
				res.setMsg(resp.getMsg());
				res.setResult(resp.getResult());
			}
			break;
			// The reply to a sent text message carries only the result code and result text.
			case 4102: {
				TextMessageResp resp = (TextMessageResp) msg;
				MessageRes res = new MessageRes();
				message = res;
				res.setMsg(resp.getMsg());
				res.setResult(resp.getResult());
			}
			break;
			case 4105: {
				TextMessageNotify resp = (TextMessageNotify) msg;
				MultiMessage multiMessage = new MultiMessage();
				message = multiMessage;
				// 1 = text only, 2 = voice only, 3 = text and voice
				if (resp.getText() != null) {
					// When text is present, the rich text decides between the combined type and
					// text only. When both are null, msgType is not set at all.
					if (resp.getRichText() != null) {
						multiMessage.setMsgType(VoiceConstant.MSG_TYPE_TEXT_AND_AUDIO_RECORD);
					} else
						multiMessage.setMsgType(VoiceConstant.MSG_TYPE_TEXT);
				} else if (resp.getRichText() != null) {
					multiMessage.setMsgType(VoiceConstant.MSG_TYPE_AUDIO_RECORD);
				}
				// Room id comes from AppInfo, not from the notify. The incoming expand field is
				// stored as ext2.
				multiMessage.setRoomId(AppInfo.getInstance().getRoomId());
				multiMessage.setTextMsg(resp.getText());
				multiMessage.setVoiceUrl(resp.getRichText());
				multiMessage.setExt2(resp.getExpand());
				multiMessage.setUserId(String.valueOf(resp.getYunvaId()));
			}
			break;
			case 4117: {
				ShutupNotify resp = (ShutupNotify) msg;
				com.quadatra.voice.lib.model.msgv1.ShutupNotify res = new com.quadatra.voice.lib.model.msgv1.ShutupNotify();
				message = res;
				res.setMsgType(resp.getMsgType());
				res.setTargetUserId(String.valueOf(resp.getTargetYunvaId()));
				res.setTimeout(resp.getTimeout());
				res.setType(resp.getType());
				res.setMessageSerialNum(resp.getHeader().getMessageId());
			}
			break;
			// Codes with no case leave message null, and the caller receives null.
			default:
				break;
		}
		return message;
	}
}
