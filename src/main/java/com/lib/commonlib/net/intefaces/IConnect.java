package com.lib.commonlib.net.intefaces;

import com.lib.commonlib.net.param.ConnectionParam;

/**
 * A connection that sends and receives T. Results and state changes go to the IConnectCallBack.
 */
public interface IConnect<T> {

    boolean isConnected();

    void setConfigParam(ConnectionParam param);

    ConnectionParam getConnectionParam();

    void connect();

    void disConnect();

    void setConnectCallBack(IConnectCallBack<T> callBack);

    void sendData(T data);
}
