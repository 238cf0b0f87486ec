package com.lib.commonlib.dispatch;

/**
 * Receives what MessageDispatch delivers, always on the main thread.
 */
public interface MessageCallback {

    void onStatus(int status, Object statusInfo);

    void onError(int errorCode, Object errorInfo);

    void onMessage(int msgCode, Object msg);

    void onSend(boolean isSuccess, int msgCode, Object msg);
}
