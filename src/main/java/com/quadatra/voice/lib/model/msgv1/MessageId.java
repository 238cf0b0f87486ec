/*
 * Integer ids that tag each message type. Message classes pass one of these to their base
 * constructor, as Login, ModeSettingReq, ShutupNotify, ShutupResp and TroopsChangeNotify do.
 */
package com.quadatra.voice.lib.model.msgv1;

public class MessageId {

    // 登录
    public static final int MSG_LOGIN = 1;
    // 登录返回
    public static final int MSG_LOGIN_RES = 2;
    // 登出
    public static final int MSG_LOOUT = 3;
    // 登出返回
    public static final int MSG_LOOUT_RES = 4;

    // 发送麦序请求
    public static final int MSG_MIC_REQ = 5;
    // 麦序请求返回
    public static final int MSG_MIC_REQ_RES = 6;
    // 队列刷新
    public static final int MSG_GET_TROOPS_LIST_REQ = 7;
    /**
     * Reply paired with MSG_GET_TROOPS_LIST_REQ. Requests and their replies mostly sit on adjacent
     * ids, request first.
     */
    public static final int MSG_GET_TROOPS_LIST_RES = 8;

    /**
     * Ids jump from 8 to 17 here and from 25 to 32 below. The values are not contiguous, so an id
     * cannot be inferred from its position.
     */
    public static final int MSG_ACTION_NOTIFY = 17;
    public static final int MSG_MESSAGE = 18;
    public static final int MSG_MESSAGE_RES = 19;
    public static final int MSG_LOGIN_NOTIFY = 20;
    public static final int MSG_LOGOUT_NOTIFY = 21;

    /**
     * 设置排麦模式
     * 模式调整
     */
    public static final int MSG_MIC_MODE_SETTING = 22;
    public static final int MSG_MIC_MODE_SETTING_RES = 23;
    public static final int MSG_MIC_STATE_NOTIFY = 24;
    public static final int MSG_MODE_CHANGE_NOTIFY = 25;


    // 群成员信息变化
    public static final int MSG_TROOPS_CHANGE_NOTIFY = 32;
    public static final int MSG_TROOPS_KICK_OUT_NOTIFY = 33;

    public static final int MSG_TROOPS_MODE_CHANGE_NOTIFY = 34;

    public static final int MSG_USER_STATE_NOTIFY = 35;

    // 请求禁言
    public static final int MSG_SHUTUP_REQ = 36;

    // 禁言返回
    public static final int MSG_SHUTUP_RESQ = 37;

    // 禁言通知
    public static final int MSG_SHUTUP_NOTIFY = 38;



}
