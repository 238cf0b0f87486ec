/*
 * Declares a channel that is set up with init, sends BaseMessage objects tagged with an int code,
 * reports them to a Callback with their code, and can be cleared or released.
 */
package com.quadatra.voice.lib.core;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * 消息通道
 */
public interface MessageChannel {
    
    /**
     * 结果回调
     */
    interface Callback {

        <Msg extends BaseMessage> void onMessage(int code,  Msg message);
    }

    /**
     * 初始化
     */
    void init();

    /**
     * 清理
     */
    void clear();

    /**
     * 释放
     */
    void release();

    void setCallback(Callback callback);

    /**
     * 发送消息
     */
    <Msg extends BaseMessage> void sendMessage(int code, Msg message);

    void removeMessage(int code);

}
