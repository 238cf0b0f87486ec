package com.lib.commonlib.net.client;

import com.lib.commonlib.net.intefaces.IConnect;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.message.NetMessage;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.MLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * A TCP connection that connects and reads on a thread of its own. The stream is cut into TLV
 * frames by the header's first 4 bytes (big-endian total length, header included); each frame
 * is one NetMessage to onReceive. sendData writes on the caller's thread.
 * States: 0 connected, 2 closed by disConnect or by the peer, 5 connect failed or I/O error.
 */
public class DefaultTcpClient implements IConnect<NetMessage> {

    private static final int HEADER_LENGTH = 14;
    private static final int CONNECT_TIMEOUT = 10000;

    private ConnectionParam connectionParam;
    private IConnectCallBack<NetMessage> callBack;

    /**
     * The socket of the current attempt, null when there is none. A reader whose socket is no
     * longer this one has been disconnected and reports nothing.
     */
    private Socket socket;
    private OutputStream outputStream;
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
     * Does nothing while an attempt or a connection is already there.
     */
    @Override
    public synchronized void connect() {
        if (socket != null) {
            MLog.i("tcp is connecting or connected");
            return;
        }
        final Socket s = new Socket();
        socket = s;
        final String host = connectionParam.getHost();
        final int port = connectionParam.getPort();
        new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(s, host, port);
            }
        }, "DefaultTcpClient").start();
    }

    private void runConnection(Socket s, String host, int port) {
        DataInputStream in;
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            synchronized (this) {
                if (socket != s) {
                    return;
                }
                outputStream = s.getOutputStream();
                connected = true;
                notifyState(0);
            }
        } catch (IOException e) {
            MLog.i("tcp connect " + host + ":" + port + " fail : " + e);
            close(s, 5);
            return;
        }
        try {
            while (true) {
                int length = in.readInt();
                if (length < HEADER_LENGTH) {
                    throw new IOException("bad frame length : " + length);
                }
                byte[] frame = new byte[length];
                ByteBuffer.wrap(frame).putInt(length);
                in.readFully(frame, 4, length - 4);
                if (callBack != null) {
                    callBack.onReceive(new NetMessage(frame));
                }
            }
        } catch (EOFException e) {
            MLog.i("tcp closed by peer");
            close(s, 2);
        } catch (IOException e) {
            MLog.i("tcp read error : " + e);
            close(s, 5);
        }
    }

    @Override
    public void disConnect() {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        if (s != null) {
            close(s, 2);
        }
    }

    /**
     * Ends the connection of s and reports state, unless s was already ended.
     */
    private synchronized void close(Socket s, int state) {
        if (socket != s) {
            return;
        }
        socket = null;
        outputStream = null;
        connected = false;
        try {
            s.close();
        } catch (IOException e) {
            MLog.i("tcp close : " + e);
        }
        notifyState(state);
    }

    @Override
    public void sendData(NetMessage data) {
        Socket s;
        OutputStream out;
        synchronized (this) {
            s = socket;
            out = connected ? outputStream : null;
        }
        if (out == null) {
            notifySend(false, data);
            return;
        }
        try {
            synchronized (out) {
                out.write(data.getBytes());
                out.flush();
            }
            notifySend(true, data);
        } catch (IOException e) {
            MLog.i("tcp write error : " + e);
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
