/*
 * Plays a second protocol-v1 user next to the page. The constructor registers and fetches troop
 * info over HTTP, opens the TCP socket and starts a daemon reader before sending the login, then
 * waits for a LoginResp with result 0. The reader decodes frames off the socket into a blocking
 * queue that next() drains on the test thread; that queue is the only state the two threads share.
 * send is synchronized so frames written from different threads don't interleave.
 */
package com.quadatra.voice.lib.login;

import com.lib.commonlib.http.HttpRequestCallback;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.LoginReq;
import com.quadatra.voice.lib.tlv.protocolv1.LoginResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another v1 user beside the page, as a raw TCP client speaking the project's codec: registers
 * over HTTP, joins a room's troop with userInfo {"yunvaId":..,"nickname":"peer"} and queues every
 * signal the server sends it.
 */
final class V1Peer implements AutoCloseable {
    final long yunvaId;
    final String troopsId;
    final Socket socket;
    private final BlockingQueue<TlvSignal> received = new LinkedBlockingQueue<>();

    V1Peer(int tcpPort, String roomId) throws Exception {
        TlvHttpClient http = new TlvHttpClient();
        // Each callback stores its result in its own slot, and the slots are read right after the
        // calls return, so the callbacks must have run by then; otherwise the casts below see
        // null.
        Object[] got = new Object[2];
        http.sendRegister(MessageBuilderV1.buildRegisterReq(), keep(got, 0));
        http.sendGetTroopsInfo(MessageBuilderV1.buildGetTroopsInfoReq(roomId), keep(got, 1));
        yunvaId = ((RegisterResp) got[0]).getYunvaId();
        GetTroopsInfoResp troops = (GetTroopsInfoResp) got[1];
        troopsId = troops.getTroopsId();
        socket = new Socket("127.0.0.1", tcpPort);
        Thread reader = new Thread(this::read, "v1-peer");
        // A daemon thread, so a peer left open never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        LoginReq login = MessageBuilderV1.buildLoginReq();
        login.setTroopsId(troopsId);
        login.setToken(troops.getToken());
        login.setUserInfo("{\"yunvaId\":\"" + yunvaId + "\",\"nickname\":\"peer\"}");
        send(login);
        // Any result other than 0 fails the constructor, before the peer reaches a test.
        if (next(LoginResp.class).getResult() != 0) {
            throw new AssertionError("peer login failed");
        }
    }

    /** Sends a text to the troop. */
    void text(String text) throws IOException {
        TextMessageReq req = MessageBuilderV1.buildTextMessageReq();
        req.setTroopsId(troopsId);
        req.setYunvaId(yunvaId);
        req.setText(text);
        send(req);
    }

    /** Sends one encoded audio packet to the troop. */
    void voice(byte[] encoded) throws IOException {
        VoiceMessageReq req = MessageBuilderV1.buildVoiceMessageReq();
        req.setTroopsId(troopsId);
        req.setYunvaId(yunvaId);
        req.setMsg(encoded);
        send(req);
    }

    synchronized void send(TlvSignal signal) throws IOException {
        socket.getOutputStream().write(TlvManagerV1.getInstance().encodeData(signal));
        socket.getOutputStream().flush();
    }

    /** The next received signal of the type, skipping others; fails after 15 s. */
    <T extends TlvSignal> T next(Class<T> type) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            // poll gives null after 100 ms with nothing queued, and isInstance(null) is false, so
            // the loop just waits again; a signal of another type is taken off the queue and is
            // lost to later calls.
            TlvSignal s = received.poll(100, TimeUnit.MILLISECONDS);
            if (type.isInstance(s)) {
                return type.cast(s);
            }
        }
        throw new AssertionError("peer " + yunvaId + " got no " + type.getSimpleName());
    }

    private void read() {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                // Each frame opens with a big-endian int that counts the whole frame, itself
                // included; the length is written back into the first four bytes so the decoder
                // gets the full frame. For example, a length of 20 leaves 16 bytes to read at
                // offset 4.
                byte[] frame = new byte[in.readInt()];
                ByteBuffer.wrap(frame).putInt(frame.length);
                in.readFully(frame, 4, frame.length - 4);
                TlvSignal signal = TlvManagerV1.getInstance().decode(frame);
                // Frames the codec can't decode are skipped.
                if (signal != null) {
                    received.add(signal);
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the socket ends the reader with an IOException, and the server sees the
        // connection drop without a logout.
        socket.close();
    }

    private static <T> HttpRequestCallback<T> keep(final Object[] got, final int i) {
        return new HttpRequestCallback<T>() {
            @Override
            public void onResult(T result) {
                got[i] = result;
            }

            @Override
            public void onError(Exception e) {
                // A failed HTTP call throws from inside the client's callback instead of leaving
                // its slot null.
                throw new AssertionError(e);
            }
        };
    }
}
