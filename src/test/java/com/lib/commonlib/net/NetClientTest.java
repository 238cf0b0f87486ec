/*
 * Tests a TCP client, a UDP client and a heartbeat timer, using real loopback sockets and
 * Robolectric's paused main looper. Each socket test connects its client through open, which
 * registers an Events queue as the callback. The test then takes the reported events one at a
 * time, in the order the client reported them. The TCP test checks that each frame, whose first
 * four bytes hold its total length, arrives whole however the peer splits it across writes. The
 * heartbeat test runs DefaultHeartbeatLogic's scheduled beats by advancing the looper's virtual
 * clock.
 */
package com.lib.commonlib.net;

import android.os.Handler;
import android.os.Looper;

import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.client.DefaultUdpClient;
import com.lib.commonlib.net.intefaces.IConnect;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.message.NetMessage;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.net.ping.DefaultHeartbeatLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetClientTest {

    /** Collects what a client reports: "state N", byte[] frames, "sent true|false". */
    private static class Events implements IConnectCallBack<NetMessage> {
        /**
         * The queue is unbounded and thread-safe, so callbacks on client threads add to it without
         * blocking, and the test thread takes events in arrival order.
         */
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        /**
         * Stores the raw bytes so assertArrayEquals can compare them with the frames the peer
         * wrote.
         */
        public void onReceive(NetMessage data) { queue.add(data.getBytes()); }
        public void onSend(boolean success, NetMessage data) { queue.add("sent " + success); }
        public void onConnectionStatus(ConnectionState state) { queue.add("state " + state.connectionState); }

        /**
         * Waits up to 5 s for an event. On timeout it returns the string "nothing" rather than
         * null, so a failed assertEquals shows that no event came.
         */
        Object next() throws InterruptedException {
            Object o = queue.poll(5, TimeUnit.SECONDS);
            return o == null ? "nothing" : o;
        }
    }

    /**
     * Fills 14 + body bytes with fill, then overwrites the first four bytes with the total length,
     * big-endian by ByteBuffer's default. For example, frame(10, 1) is 24 bytes: 00 00 00 18, then
     * twenty bytes of 0x01.
     */
    private static byte[] frame(int body, int fill) {
        byte[] f = new byte[14 + body];
        Arrays.fill(f, (byte) fill);
        ByteBuffer.wrap(f).putInt(f.length);
        return f;
    }

    /**
     * The callback is registered before connect, so any status the client reports while connecting
     * reaches the queue.
     */
    private static Events open(IConnect<NetMessage> client, String type, int port) {
        Events events = new Events();
        client.setConfigParam(ConnectionParam.create().setAddress("127.0.0.1", port).setType(type).build());
        client.setConnectCallBack(events);
        client.connect();
        return events;
    }

    @Test
    public void tcpFramesArriveWholeAndPeerCloseGivesState2() throws Exception {
        // Port 0 lets the system pick a free port, and try-with-resources closes the server when
        // the test ends.
        try (ServerSocket server = new ServerSocket(0)) {
            DefaultTcpClient client = new DefaultTcpClient();
            Events events = open(client, "TCP", server.getLocalPort());
            Socket peer = server.accept();
            // The first event must be state 0, which is the state this test expects for a live
            // connection.
            assertEquals("state 0", events.next());

            // one frame split across two writes, then two frames in one write
            byte[] a = frame(10, 1), b = frame(0, 2), c = frame(3, 3);
            OutputStream out = peer.getOutputStream();
            // Only the first 6 bytes of a are sent, which is its length field plus two body bytes.
            // The 100 ms pause gives the client time to read this partial chunk on its own.
            out.write(a, 0, 6);
            out.flush();
            Thread.sleep(100);
            // rest is the 18 remaining bytes of a, plus all 14 of b and all 17 of c, which makes
            // 49 bytes in one write.
            byte[] rest = new byte[a.length - 6 + b.length + c.length];
            System.arraycopy(a, 6, rest, 0, a.length - 6);
            System.arraycopy(b, 0, rest, a.length - 6, b.length);
            System.arraycopy(c, 0, rest, a.length - 6 + b.length, c.length);
            out.write(rest);
            out.flush();
            // The client has to join a's two pieces and split b and c apart, reporting each one as
            // its own receive.
            assertArrayEquals(a, (byte[]) events.next());
            assertArrayEquals(b, (byte[]) events.next());
            assertArrayEquals(c, (byte[]) events.next());

            // The peer reads back exactly the 17 bytes of c, so the client sends the message bytes
            // with no framing added.
            client.sendData(new NetMessage(c));
            assertEquals("sent true", events.next());
            byte[] got = new byte[c.length];
            // readFully blocks until every byte has arrived, because a single read may return
            // fewer.
            new java.io.DataInputStream(peer.getInputStream()).readFully(got);
            assertArrayEquals(c, got);

            // Once the peer closes, the client must report state 2 and stop counting as connected.
            // A later send reports failure through onSend(false) instead of throwing.
            peer.close();
            assertEquals("state 2", events.next());
            assertFalse(client.isConnected());
            client.sendData(new NetMessage(c));
            assertEquals("sent false", events.next());
        }
    }

    @Test
    public void tcpRefusedConnectGivesState5() throws Exception {
        int port;
        // The listener is closed at once, so the port very likely has nothing on it and the
        // connect is refused.
        try (ServerSocket server = new ServerSocket(0)) {
            port = server.getLocalPort();
        }
        Events events = open(new DefaultTcpClient(), "TCP", port);
        assertEquals("state 5", events.next());
    }

    @Test
    public void udpDatagramIsOneMessage() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0)) {
            DefaultUdpClient client = new DefaultUdpClient();
            Events events = open(client, "UDP", server.getLocalPort());
            assertEquals("state 0", events.next());

            // frame(2, 7) is 16 bytes, and the server must receive it as a single datagram of that
            // length.
            client.sendData(new NetMessage(frame(2, 7)));
            assertEquals("sent true", events.next());
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            server.receive(packet);
            assertEquals(16, packet.getLength());
            // The reply goes to the address taken from the received packet. The client must hand
            // the whole 15-byte datagram on as one message.
            server.send(new DatagramPacket(frame(1, 9), 15, packet.getSocketAddress()));
            assertArrayEquals(frame(1, 9), (byte[]) events.next());

            // An explicit disconnect reports the same state 2 as a peer close on TCP.
            client.disConnect();
            assertEquals("state 2", events.next());
        }
    }

    @Test
    public void missedHeartbeatReplyRaisesTimeout() {
        final List<Integer> events = new ArrayList<>();
        DefaultHeartbeatLogic logic = new DefaultHeartbeatLogic();
        // Beats are posted on a main-looper Handler, so they run only when the test advances the
        // looper. Events holds 1 for each beat and 0 for a timeout, as the assertions read them.
        logic.setHandler(new Handler(Looper.getMainLooper()));
        logic.setEventCallback(events::add);
        logic.startHeartBeat();
        // idle runs only tasks that are due now, so exactly the first beat fires.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), events);

        // a reply within the timeout restarts the window
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DefaultHeartbeatLogic.TIMEOUT - 1000));
        logic.notifyRes();
        // After this step, TIMEOUT * 2 - 2000 ms have passed with no timeout event, which shows
        // that notifyRes moved the deadline to TIMEOUT after the reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DefaultHeartbeatLogic.TIMEOUT - 1000));
        assertFalse(events.contains(0));

        // This brings the time since the reply to exactly TIMEOUT, so the last event must be a
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Integer.valueOf(0), events.get(events.size() - 1));
        // beats at 0, 5, 10, 15, 20 and 25 s
        assertEquals(6, events.stream().filter(e -> e == 1).count());

        // After the stop, no beat or timeout may fire, even across twice the timeout.
        logic.stopHeartBeat();
        int count = events.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DefaultHeartbeatLogic.TIMEOUT * 2));
        assertEquals(count, events.size());
    }
}
