/*
 * Wraps a NetMessage connection, TCP by default, so callers exchange TlvSignal objects using the
 * protocolv1 heartbeat messages and the bare message code from getMsgCode. Sends are serialized on
 * this object and reuse one NetMessage buffer. Received bytes are decoded; heartbeat responses are
 * consumed locally and every other decoded signal goes to the callback. The DefaultHeartbeatLogic
 * timeout reports a state-8 status whatever the transport, and the heartbeat starts only through
 * startHeartbeat, never from a status change.
 */
package com.quadatra.voice.lib.connection;

import android.os.Handler;

import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatResp;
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
public class SignalConnectionV1 implements IConnect<TlvSignal>, IConnectCallBack<NetMessage> {
    private IConnect<NetMessage> connection = new DefaultTcpClient();
    private boolean shouldConnect = false;
    private Handler handler;
    private IConnectCallBack<TlvSignal> callback;
    private HeartBeatLogic heartbeatLogic = new DefaultHeartbeatLogic();

    private HeartbeatReq heartbeatReq;
    /**
     * Single reusable outgoing buffer, created on the first send and refilled under the lock in
     * sendSignal.
     */
    private NetMessage sendMessage;
    private HeartBeatLogic.EventCallback heartbeatCallback = new HeartBeatLogic.EventCallback() {

        @Override
        public void onEvent(int event) {
            switch (event) {
                case 0: // 心跳超时
                    MLog.i("Type : " + getConnectionParam().getType() + " heart beat timeout ,reconnect");
                    // Raised for UDP as well as TCP. There is no null check, so callback must be
                    // registered before heartbeats run.
                    callback.onConnectionStatus(new ConnectionState(8));
                    break;
                case 1: // 发送心跳
                    // This heartbeat request carries no transport type or session id.
                    heartbeatReq = MessageBuilderV1.buildHeartbeatReq();
                    sendSignal(heartbeatReq);
                    break;
                default:
                    break;
            }
        }
    };

    public SignalConnectionV1() {
        heartbeatLogic.setEventCallback(heartbeatCallback);
    }

    /**
     * 设置连接
     * @param connection
     */
    public void setConnection(IConnect connection) {
        this.connection = connection;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
        // Shares the handler with heartbeatLogic. connect creates a status handler only and never
        // passes one to heartbeatLogic, so call this before connect.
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

    public void sendSignal(TlvSignal tlv) {
        // The lock covers encoding into sendMessage and the handoff, so concurrent senders cannot
        // overwrite the shared buffer mid-send.
        synchronized (this) {
            // A null signal and a closed connection both end in onSend(false, tlv), so the
            // callback may receive a null signal.
            if (connection.isConnected() && tlv != null) {
                // Message codes 1 and 4103 are sent without the debug log; all others are first
                // logged as JSON.
                switch (tlv.getMsgCode()) {
                    case 1:
                    case 4103:
                        break;
                    default:
                        MLog.d(tlv.getClass().getSimpleName() + "  sendData \uff1a " + DataJsonTranslation.objectToJson(tlv));
                        break;
                }
                if (sendMessage == null) {
                    sendMessage = new NetMessage();
                }
                sendMessage.fromData(TlvManagerV1.getInstance().encodeData(tlv));
                connection.sendData(sendMessage);
            } else if (callback != null) {
                callback.onSend(false, tlv);
            }
        }
    }

	/**
	 * Decodes the bytes and dispatches on the header's message code. Data that does not decode, or
	 * a signal without a header, is dropped.
	 */
	public void handleReceived(NetMessage netMessage) {
		TlvSignal tlv = TlvManagerV1.getInstance().decode(netMessage.getBytes());
		if (null != tlv && null != tlv.getHeader()) {
			switch (tlv.getHeader().getMsgCode()) {
				case 2: // 心跳响应
					HeartbeatResp heartbeatResp = (HeartbeatResp) tlv;
					// Heartbeat responses only feed the heartbeat logic and are not forwarded to
					// callback.
					heartbeatLogic.notifyRes();
					break;
				default:
					if (callback != null) {
						callback.onReceive(tlv);
					}
					break;
			}
		}
	}

    /**
     * Decodes the sent bytes back into a signal so callback receives it with the result. Data that
     * does not decode is not reported.
     */
    public void handleSendResult(boolean sent, NetMessage netMessage) {
        TlvSignal tlv = TlvManagerV1.getInstance().decode(netMessage.getBytes());
        if (null != tlv && null != tlv.getHeader()) {
            if (callback != null) {
                callback.onSend(sent, tlv);
            }
        }
    }

    @Override
    public void onConnectionStatus(final ConnectionState state) {
        // Runs status handling on handler, which connect or setHandler must have set. callback
        // must also be set, since it is called without a check.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MLog.i("Type : " + getConnectionParam().getType() + " Connection State : " + state.connectionState);
                switch (state.connectionState) {
                    // State 2 stops the heartbeat; no state restarts it here.
                    case 2:
                        heartbeatLogic.stopHeartBeat();
                        break;
                    default:
                        break;
                }
                // Every state is forwarded, whether handled above or not.
                callback.onConnectionStatus(state);
            }
        });
    }
}
