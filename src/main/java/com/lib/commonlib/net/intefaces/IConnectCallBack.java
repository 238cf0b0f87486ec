package com.lib.commonlib.net.intefaces;

import com.lib.commonlib.net.param.ConnectionState;

public interface IConnectCallBack<T> {

    void onReceive(T data);

    void onSend(boolean success, T data);

    /**
     * 0 connected, 2 closed (by disConnect or the peer), 5 connect failed or I/O error,
     * 8 heartbeat timeout.
     */
    void onConnectionStatus(ConnectionState connectionState);
}
