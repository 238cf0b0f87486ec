package com.lib.commonlib.net.param;

/**
 * 0 connected, 2 closed (by disConnect or the peer), 5 connect failed or I/O error,
 * 8 heartbeat timeout.
 */
public class ConnectionState {

    public int connectionState;

    public ConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }
}
