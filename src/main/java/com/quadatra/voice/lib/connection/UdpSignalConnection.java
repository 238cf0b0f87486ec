/*
 * Wraps a NetMessage connection, TCP by default and replaceable through setConnection, and exposes
 * it as a TlvSignal connection using the older protocol heartbeat messages. Sending is
 * synchronized and reuses one NetMessage. Received bytes are decoded, heartbeat responses are fed
 * to DefaultHeartbeatLogic, and every decoded signal, heartbeat responses included, then reaches
 * the callback. connect is the only place the status and heartbeat handlers are created, both on
 * the library's back looper. Status changes are re-posted to that handler: state 0 starts the
 * heartbeat for UDP, states 2 and 5 stop it, and all states are forwarded.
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
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * @description 对TCP、UDP连接的包装
 */
public class UdpSignalConnection implements IConnect<TlvSignal>,
        IConnectCallBack<NetMessage> {
    /**
     * Inner byte connection. The transport type, session id and connected state are all read from
     * it.
     */
    private IConnect<NetMessage> connection = new DefaultTcpClient();
    private boolean shouldConnect = false;
    /**
     * Set only by the first connect. onConnectionStatus posts to it, so no status may arrive
     * before connect.
     */
    private Handler handler;
    private IConnectCallBack<TlvSignal> callback;
    private HeartBeatLogic heartbeatLogic = new DefaultHeartbeatLogic();

    private HeartbeatReq heartbeatReq;
    /**
     * Reusable outgoing buffer, allocated on the first send and refilled under this object's lock
     * afterwards.
     */
    private NetMessage sendMessage;

    private HeartBeatLogic.EventCallback heartbeatCallback = new HeartBeatLogic.EventCallback() {

        @Override
        public void onEvent(int event) {
            switch (event) {
                case 0: // 心跳超时
                    MLog.i("Type : " + getConnectionParam().getType() + " heart beat timeout ,reconnect");
                    // Only TCP reports a timeout upward; a UDP timeout is only logged.
                    if ("TCP".equals(getConnectionParam().getType())) {
                        if (null != callback) {
                            callback.onConnectionStatus(new ConnectionState(8));
                        }
                    }
                    break;
                case 1: // 发送心跳
                    heartbeatReq = MessageBuilder
                            .builerHeartbeatRep(getConnectionParam().getType());
                    // UDP heartbeats are stamped with the session id from the connection
                    // parameters before sending.
                    if ("UDP".equals(getConnectionParam().getType())) {
                        heartbeatReq.setSessionId(getConnectionParam()
                                .getSessionId());
                    }
                    sendSignal(heartbeatReq);
                    break;
                default:
                    break;
            }
        }
    };

    public UdpSignalConnection() {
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

    public void startHeartbeat() {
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
            // heartbeatLogic gets its own Handler on the same back looper, so heartbeat events and
            // status posts run on one thread through separate handler instances. A later connect
            // reuses both handlers.
            heartbeatLogic.setHandler(new Handler(CommonLib.getInstance()
                    .getBackLooper()));
        }
        // openConnection registers this object as the inner callback, so raw events come back here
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
     * Synchronized so one thread at a time fills the shared sendMessage buffer and hands it over.
     * When disconnected, the signal goes to callback.onSend(false, tlv) instead. tlv must have a
     * header, because getHeader() is read before encoding.
     */
    public synchronized void sendSignal(TlvSignal tlv) {
        if (connection.isConnected()) {
            if (tlv instanceof SendMessageReq) {

            }
            switch (tlv.getHeader().getMsgCode()) {
                default:
                    // The first send builds the buffer from the encoded bytes; later sends refill
                    // the same object with fromData.
                    if (sendMessage == null) {
                        sendMessage = new NetMessage(TlvManagerV1.getInstance()
                                .encodeData(tlv));
                    } else {
                        sendMessage.fromData(TlvManagerV1.getInstance()
                                .encodeData(tlv));
                    }
                    connection.sendData(sendMessage);
                    break;
            }
        } else if (callback != null) {
            callback.onSend(false, tlv);
        }
    }

    public void handleReceived(NetMessage netMessage) {
        TlvSignal tlv = TlvManagerV1.getInstance().decode(netMessage.getBytes());
        // Incoming traffic is logged as JSON only for TCP; UDP traffic is not logged here.
        if ("TCP".equals(getConnectionParam().getType())) {
            MLog.d("onReceive \uff1a " + DataJsonTranslation.objectToJson(tlv));
        }
        // Data that does not decode, or a signal without a header, is dropped without notice.
        if (null != tlv && null != tlv.getHeader()) {
            switch (tlv.getHeader().getMsgCode()) {
                case 153: // 心跳响应
                    HeartbeatResp heartbeatResp = (HeartbeatResp) tlv;
                    if (heartbeatResp.getTimestamp() == heartbeatResp
                            .getTimestamp()) {
                        heartbeatLogic.notifyRes();
                    }
                    break;
                default:
                    break;
            }
            // Forwarded for every decoded signal, including heartbeat responses already passed to
            // heartbeatLogic.
            if (callback != null) {
                callback.onReceive(tlv);
            }

        }
    }

    /**
     * Decodes the bytes that were sent so callback sees the signal with its result. Data that does
     * not decode is not reported.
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
     * Switches the status onto the handler created in connect. callback must be set, because the
     * runnable calls it without a null check.
     */
    @Override
    public void onConnectionStatus(final ConnectionState state) {
        // 将状态切换到对应的handler（数据线程）
        handler.post(new Runnable() {
            @Override
            public void run() {
                MLog.i("Type : " + getConnectionParam().getType()
                        + " Connection State : " + state.connectionState);
                switch (state.connectionState) {
                    case 0:
                        // State 0 starts the heartbeat only for UDP; TCP needs an explicit
                        // startHeartbeat call.
                        if ("UDP".equals(getConnectionParam()
                                .getType())) {
                            startHeartbeat();
                        }
                        break;
                    case 2:
                    case 5:
                        // States 2 and 5 both stop the heartbeat.
                        heartbeatLogic.stopHeartBeat();
                        break;
                    default:
                        break;
                }
                // All states are passed on after the heartbeat step, including ones not handled
                // above.
                callback.onConnectionStatus(state);
            }
        });
    }
}
