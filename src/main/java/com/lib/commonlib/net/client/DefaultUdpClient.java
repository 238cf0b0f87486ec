package com.lib.commonlib.net.client;

import com.lib.commonlib.net.intefaces.IConnect;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.message.NetMessage;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.MLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * A datagram socket that sends to host:port; the host is resolved and the socket read on a
 * thread of its own. Each datagram is one NetMessage. sendData sends on the caller's thread.
 * The socket is not connect()ed, so an ICMP port-unreachable for a lost datagram does not fail
 * the reads.
 * States: 0 connected, 2 closed by disConnect, 5 open failed or I/O error.
 */
public class DefaultUdpClient implements IConnect<NetMessage> {

    private static final int MAX_DATAGRAM = 65536;

    private ConnectionParam connectionParam;
    private IConnectCallBack<NetMessage> callBack;

    /**
     * The socket of the current connection, null when there is none; see DefaultTcpClient.
     */
    private DatagramSocket socket;
    private InetSocketAddress address;
    private volatile boolean connected = false;

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setConfigParam(ConnectionParam param) {
        this.connectionParam = param;
    }

    @Override
    public ConnectionParam getConnectionParam() {
        return connectionParam;
    }

    @Override
    public void setConnectCallBack(IConnectCallBack<NetMessage> callBack) {
        this.callBack = callBack;
    }

    /**
     * Does nothing while the socket is open or being opened.
     */
    @Override
    public synchronized void connect() {
        if (socket != null) {
            MLog.i("udp is connecting or connected");
            return;
        }
        final DatagramSocket s;
        try {
            s = new DatagramSocket();
        } catch (SocketException e) {
            MLog.i("udp open fail : " + e);
            notifyState(5);
            return;
        }
        socket = s;
        final String host = connectionParam.getHost();
        final int port = connectionParam.getPort();
        new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(s, host, port);
            }
        }, "DefaultUdpClient").start();
    }

    private void runConnection(DatagramSocket s, String host, int port) {
        InetSocketAddress peer = new InetSocketAddress(host, port);
        if (peer.isUnresolved()) {
            MLog.i("udp host unresolved : " + host);
            close(s, 5);
            return;
        }
        synchronized (this) {
            if (socket != s) {
                return;
            }
            address = peer;
            connected = true;
            notifyState(0);
        }
        byte[] buffer = new byte[MAX_DATAGRAM];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                packet.setLength(buffer.length);
                s.receive(packet);
                if (callBack != null) {
                    callBack.onReceive(new NetMessage(Arrays.copyOf(buffer, packet.getLength())));
                }
            }
        } catch (IOException e) {
            MLog.i("udp read error : " + e);
            close(s, 5);
        }
    }

    @Override
    public synchronized void disConnect() {
        if (socket != null) {
            close(socket, 2);
        }
    }

    /**
     * Ends the connection of s and reports state, unless s was already ended.
     */
    private synchronized void close(DatagramSocket s, int state) {
        if (socket != s) {
            return;
        }
        socket = null;
        address = null;
        connected = false;
        s.close();
        notifyState(state);
    }

    @Override
    public void sendData(NetMessage data) {
        DatagramSocket s;
        InetSocketAddress peer;
        synchronized (this) {
            s = connected ? socket : null;
            peer = address;
        }
        if (s == null) {
            notifySend(false, data);
            return;
        }
        try {
            byte[] bytes = data.getBytes();
            s.send(new DatagramPacket(bytes, bytes.length, peer));
            notifySend(true, data);
        } catch (IOException e) {
            MLog.i("udp send error : " + e);
            notifySend(false, data);
            close(s, 5);
        }
    }

    private void notifySend(boolean success, NetMessage data) {
        if (callBack != null) {
            callBack.onSend(success, data);
        }
    }

    private void notifyState(int state) {
        if (callBack != null) {
            callBack.onConnectionStatus(new ConnectionState(state));
        }
    }
}
