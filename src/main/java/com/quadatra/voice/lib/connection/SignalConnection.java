/*
 * Wraps a byte-level NetMessage connection, TCP by default and replaceable with setConnection, so
 * callers send and receive decoded TlvSignal objects. Outgoing signals are encoded with
 * TlvManagerV1 and passed to the inner connection. Incoming bytes and send results come back
 * through onReceive and onSend, are decoded, and are forwarded to the registered callback. A
 * DefaultHeartbeatLogic drives keep-alive: its send events build a heartbeat request, its timeout
 * event reports a state-8 status for TCP, and heartbeat responses are reported to it through
 * notifyRes. Status changes are re-posted onto the handler thread before the heartbeat is adjusted
 * and the status is forwarded.
 */
package com.quadatra.voice.lib.connection;

import android.os.Handler;

import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocol.HeartbeatResp;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.HeartBeatLogic;
import com.lib.commonlib.net.intefaces.IConnect;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.message.NetMessage;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.net.ping.DefaultHeartbeatLogic;
import com.lib.commonlib.utils.MLog;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * @description 对TCP、UDP连接的包装
 */
public class SignalConnection implements IConnect<TlvSignal>, IConnectCallBack<NetMessage> {
    /**
     * Inner byte connection. isConnected, setConfigParam and getConnectionParam all read through
     * to it, so replacing it with setConnection drops any parameters set on the old one.
     */
    private IConnect<NetMessage> connection = new DefaultTcpClient();
    private boolean shouldConnect = false;
    /**
     * Thread that onConnectionStatus posts to. connect creates one on the library's back looper
     * when setHandler was not called first.
     */
    private Handler handler;
    private IConnectCallBack<TlvSignal> callback;
    private HeartBeatLogic heartbeatLogic = new DefaultHeartbeatLogic();

    /**
     * Latest heartbeat request, rebuilt on each send event.
     */
    private HeartbeatReq heartbeatReq;

    /**
     * Receives heartbeat events from heartbeatLogic. Both cases read
     * getConnectionParam().getType(), so the inner connection must already have parameters.
     */
    private HeartBeatLogic.EventCallback heartbeatCallback = new HeartBeatLogic.EventCallback() {

        @Override
        public void onEvent(int event) {
            switch (event) {
                case 0: // 心跳超时
                    MLog.i("Type : " + getConnectionParam().getType() + " heart beat timeout ,reconnect");
                    // Only TCP reports the timeout upward; a UDP timeout is only logged.
                    if ("TCP".equals(getConnectionParam().getType())) {
                        if (null != callback) {
                            callback.onConnectionStatus(new ConnectionState(8));
                        }
                    }
                    break;
                case 1: // 发送心跳
                    heartbeatReq = MessageBuilder.builerHeartbeatRep(getConnectionParam().getType());
                    // Only UDP heartbeats carry the session id from the connection parameters; TCP
                    // heartbeats are sent as built.
                    if ("UDP".equals(getConnectionParam().getType())) {
                        heartbeatReq.setSessionId(getConnectionParam().getSessionId());
                    }
                    // Goes through sendSignal, so a heartbeat sent while disconnected reaches
                    // callback as a failed send.
                    sendSignal(heartbeatReq);
                    break;
                default:
                    break;
            }
        }
    };

    public SignalConnection() {
        // Wires heartbeat events to heartbeatCallback once, before any connect.
        heartbeatLogic.setEventCallback(heartbeatCallback);
    }

    /**
     * 设置连接
     * @param connection
     */
    public void setConnection(IConnect connection) {
        this.connection = connection;
    }

    /**
     * Gives the same handler to status delivery and heartbeat timing. Call this before connect,
     * because connect builds a handler only for status posts and never passes one to
     * heartbeatLogic.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
        heartbeatLogic.setHandler(handler);
    }

    public void startHeartbeat(){
        heartbeatLogic.startHeartBeat();
    }

    @Override
    public boolean isConnected() {
        return connection.isConnected();
    }

    @Override
    public void setConfigParam(ConnectionParam param) {
        connection.setConfigParam(param);
    }

    @Override
    public ConnectionParam getConnectionParam() {
        return connection.getConnectionParam();
    }

    @Override
    public void connect() {
        shouldConnect = true;
        if (handler == null) {
            handler = new Handler(CommonLib.getInstance().getBackLooper());
        }
        // openConnection registers this object as the inner callback, so raw events return here
        // for decoding.
        openConnection();
    }

    private void openConnection() {
        connection.setConnectCallBack(this);
        connection.connect();
    }

    @Override
    public void disConnect() {
        shouldConnect = false;
        closeConnection();
    }

    private void closeConnection() {
        // Stopping heartbeat timing first keeps heartbeat events from firing against a connection
        // that is being closed.
        heartbeatLogic.stopHeartBeat();
        connection.disConnect();
    }

    @Override
    public void setConnectCallBack(IConnectCallBack callBack) {
        this.callback = callBack;
    }

    @Override
    public void onReceive(NetMessage data) {
        handleReceived(data);
    }

    @Override
    public void onSend(boolean success, NetMessage data) {
        handleSendResult(success, data);
    }

    @Override
    public void sendData(TlvSignal tlv) {
        sendSignal(tlv);
    }

    /**
     * Encodes the signal into a new NetMessage for each send and hands it to the inner connection.
     * When disconnected, the signal is reported through callback.onSend(false, tlv) instead. tlv
     * must be non-null and have a header, since getHeader() is read before encoding.
     */
    public void sendSignal(TlvSignal tlv) {
        if (connection.isConnected()) {
            if (tlv instanceof SendMessageReq) {

            }
            switch (tlv.getHeader().getMsgCode()) {
                default:
                    NetMessage netMessage = new NetMessage(TlvManagerV1.getInstance().encodeData(tlv));
                    connection.sendData(netMessage);
                    break;
            }

        } else if (callback != null) {
            callback.onSend(false, tlv);
        }
    }

    /**
     * Decodes the bytes. Data that does not decode, or a signal without a header, is dropped
     * without notice. Every decoded signal, heartbeat responses included, is then forwarded to
     * callback.
     */
    public void handleReceived(NetMessage netMessage) {
        TlvSignal tlv = TlvManagerV1.getInstance().decode(netMessage.getBytes());
        if (null != tlv && null != tlv.getHeader()) {
            switch (tlv.getHeader().getMsgCode()) {
                case 153: // 心跳响应
                    HeartbeatResp heartbeatResp = (HeartbeatResp) tlv;
                    if (heartbeatResp.getTimestamp() == heartbeatResp.getTimestamp()) {
                        heartbeatLogic.notifyRes();
                    }
                    break;
                default:
                    if ("TCP".equals(getConnectionParam().getType())) {
                    }
                    break;
            }
            if (callback != null) {
                callback.onReceive(tlv);
            }
        }
    }

    /**
     * Decodes the bytes that were sent so callback receives the signal together with the success
     * flag. Data that does not decode is not reported.
     */
    public void handleSendResult(boolean sent, NetMessage netMessage) {
        TlvSignal tlv = TlvManagerV1.getInstance().decode(netMessage.getBytes());
        if (null != tlv && null != tlv.getHeader()) {
            if (callback != null) {
                callback.onSend(sent, tlv);
            }
        }
    }

    /**
     * The posted runnable dereferences handler and callback without checks, so both must be set
     * before the inner connection reports any status.
     */
    @Override
    public void onConnectionStatus(final ConnectionState state) {
        // 将状态切换到对应的handler（数据线程）
        handler.post(new Runnable() {
            @Override
            public void run() {
                MLog.i("Type : " + getConnectionParam().getType() + " Connection State : " + state.connectionState);
                switch (state.connectionState) {
                    case 0:
                        // State 0 starts the heartbeat only for UDP; TCP needs an explicit
                        // startHeartbeat call.
                        if ("UDP".equals(getConnectionParam().getType())) {
                            startHeartbeat();
                        }
                        break;
                    case 2:
                        // State 2 stops the heartbeat for both transports.
                        heartbeatLogic.stopHeartBeat();
                        break;
                    default:
                        break;
                }
                // Every state, handled above or not, is forwarded after the heartbeat step.
                callback.onConnectionStatus(state);
            }
        });
    }
}
