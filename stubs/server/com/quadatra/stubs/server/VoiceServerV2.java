package com.quadatra.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the v2 real-time voice server (service/VoiceServiceImpl's TCP signalling at
 * ConfigManager.getUdpHost()/getUdpPort() and the UDP media address its login answers). TCP:
 * LoginRoomReq -> LoginRoomResp (result 0, UDP host and port, a session id) and LoginRoomNotify
 * to the room's other members (type 1), plus one LoginRoomNotify per member already there to the
 * newcomer (type 0); LogoutRoomReq (or a closed connection) -> LogoutRoomResp and
 * LogoutRoomNotify to the others; OnMicReq -> OnMicResp with the same mic type; HeartbeatReq ->
 * HeartbeatResp. UDP on the same port: HeartbeatReq (its session id names the member, whose UDP
 * address is then known) -> HeartbeatResp; SendMessageReq (audio and text), over UDP or TCP, is
 * relayed to the room's other members, over UDP where their address is known, else (text only)
 * over TCP.
 * Frames follow the project's TLV codec (14-byte header, tag / int32 length / value fields),
 * written here afresh.
 *
 * Start: java stubs/server/com/quadatra/stubs/server/VoiceServerV2.java <tcpAndUdpPort>
 * main binds 127.0.0.1, starts the server threads and returns; they keep the process alive.
 */
public class VoiceServerV2 {
    // Module ids and message codes of the protocol classes (tlv/protocol, tlv/protocol/notify).
    static final int MODULE = 1, MODULE_MEDIA = 5;
    static final int LOGIN_REQ = 1, LOGIN_RESP = 2, LOGOUT_REQ = 3, LOGOUT_RESP = 4, SEND_MESSAGE = 5,
            LOGIN_NOTIFY = 7, LOGOUT_NOTIFY = 9, MIC_REQ = 21, MIC_RESP = 22, HEARTBEAT_REQ = 152,
            HEARTBEAT_RESP = 153;
    // SendMessageReq tags: appId, roomId, userId, msgType.
    static final int SM_APP = 1, SM_ROOM = 2, SM_USER = 3, SM_TYPE = 4;

    private final int port;
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final List<Member> members = new CopyOnWriteArrayList<>();
    private final AtomicLong notifyId = new AtomicLong();

    /** One logged-in member: its room, its TCP connection and, once heard, its UDP address. */
    static class Member {
        String appId, roomId, userId, sessionId;
        Conn conn;
        volatile SocketAddress udpAddress;

        boolean sameRoom(Member o) {
            return roomId.equals(o.roomId) && String.valueOf(appId).equals(String.valueOf(o.appId));
        }
    }

    public static void main(String[] args) throws IOException {
        new VoiceServerV2(Integer.parseInt(args[0])).start();
    }

    VoiceServerV2(int port) throws IOException {
        this.port = port;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(port, 50, lo);
        udp = new DatagramSocket(new InetSocketAddress(lo, port));
    }

    void start() {
        new Thread(this::acceptLoop, "v2-tcp-accept").start();
        new Thread(this::udpLoop, "v2-udp").start();
        System.out.println("VoiceServerV2 on 127.0.0.1:" + port + " (TCP and UDP)");
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Conn conn = new Conn(tcp.accept());
                new Thread(conn, "v2-conn").start();
            } catch (IOException e) {
                System.out.println("VoiceServerV2 accept: " + e);
            }
        }
    }

    /** One TCP client: reads length-framed TLV frames until the socket closes. */
    class Conn implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        Member member;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                System.out.println("VoiceServerV2 tcp send: " + e);
            }
        }

        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int length = in.readInt();
                    if (length < Tlv.HEADER || length > (1 << 20)) {
                        throw new IOException("bad frame length " + length);
                    }
                    byte[] frame = new byte[length];
                    ByteBuffer.wrap(frame).putInt(length);
                    in.readFully(frame, 4, length - 4);
                    onTcp(this, Tlv.decode(frame, length));
                }
            } catch (EOFException e) {
                // client closed
            } catch (IOException | RuntimeException e) {
                System.out.println("VoiceServerV2 tcp: " + e);
            }
            if (member != null) {
                leave(member);
            }
            close();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void onTcp(Conn conn, Tlv req) {
        switch (req.code) {
            case LOGIN_REQ:
                login(conn, req);
                break;
            case LOGOUT_REQ:
                conn.send(new Tlv(MODULE, LOGOUT_RESP, req.id).put(1, 0).put(2, "logout success").encode());
                if (conn.member != null) {
                    leave(conn.member);
                    conn.member = null;
                }
                break;
            case MIC_REQ:
                conn.send(new Tlv(MODULE, MIC_RESP, req.id).put(1, req.i8(1)).put(2, conn.member == null ? 1 : 0)
                        .put(3, conn.member == null ? "not logged in" : "mic success").encode());
                break;
            case HEARTBEAT_REQ:
                conn.send(heartbeatResp(req));
                break;
            case SEND_MESSAGE:
                if (conn.member != null) {
                    relay(conn.member, req);
                }
                break;
            default:
                System.out.println("VoiceServerV2 tcp: unknown code " + req.module + "/" + req.code);
        }
    }

    private void login(Conn conn, Tlv req) {
        if (conn.member != null) {
            leave(conn.member);
        }
        Member m = new Member();
        m.appId = req.str(1);
        m.roomId = req.str(2);
        m.userId = req.str(3);
        if (m.roomId == null || m.userId == null) {
            conn.send(new Tlv(MODULE, LOGIN_RESP, req.id).put(1, 1).put(2, "roomId and userId needed").encode());
            return;
        }
        // The same user logging in again replaces its earlier entry (a reconnect).
        for (Member old : members) {
            if (old.sameRoom(m) && old.userId.equals(m.userId)) {
                members.remove(old);
                old.conn.member = null;
                if (old.conn != conn) {
                    old.conn.close();
                }
            }
        }
        m.sessionId = UUID.randomUUID().toString();
        m.conn = conn;
        conn.member = m;
        conn.send(new Tlv(MODULE, LOGIN_RESP, req.id).put(1, 0).put(2, "login success")
                .put(3, "127.0.0.1").put(4, port).put(5, m.sessionId).encode());
        for (Member o : members) {
            if (o.sameRoom(m)) {
                o.conn.send(loginNotify((byte) 1, m));
                conn.send(loginNotify((byte) 0, o));
            }
        }
        members.add(m);
        System.out.println("VoiceServerV2 login " + m.userId + " room " + m.roomId + " session " + m.sessionId);
    }

    private byte[] loginNotify(byte type, Member m) {
        return new Tlv(MODULE, LOGIN_NOTIFY, notifyId.incrementAndGet()).put(1, type).put(2, m.appId)
                .put(3, m.roomId).put(4, m.userId).encode();
    }

    private void leave(Member m) {
        if (!members.remove(m)) {
            return;
        }
        System.out.println("VoiceServerV2 logout " + m.userId + " room " + m.roomId);
        for (Member o : members) {
            if (o.sameRoom(m)) {
                o.conn.send(new Tlv(MODULE, LOGOUT_NOTIFY, notifyId.incrementAndGet()).put(1, m.appId)
                        .put(2, m.roomId).put(3, m.userId).encode());
            }
        }
    }

    private byte[] heartbeatResp(Tlv req) {
        return new Tlv(MODULE, HEARTBEAT_RESP, req.id).put(1, System.currentTimeMillis()).encode();
    }

    private void udpLoop() {
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (p.getLength() < Tlv.HEADER) {
                    continue;
                }
                Tlv req = Tlv.decode(buf, p.getLength());
                SocketAddress from = p.getSocketAddress();
                if (req.code == HEARTBEAT_REQ) {
                    Member m = bySession(req.str(1));
                    if (m != null) {
                        m.udpAddress = from;
                    }
                    sendUdp(heartbeatResp(req), from);
                } else if (req.code == SEND_MESSAGE) {
                    Member m = byUdp(from, req);
                    if (m != null) {
                        relay(m, req);
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("VoiceServerV2 udp: " + e);
            }
        }
    }

    private Member bySession(String sessionId) {
        for (Member m : members) {
            if (m.sessionId.equals(sessionId)) {
                return m;
            }
        }
        return null;
    }

    /** The sender: by its known UDP address, else by the room and user the message names. */
    private Member byUdp(SocketAddress from, Tlv req) {
        for (Member m : members) {
            if (from.equals(m.udpAddress)) {
                return m;
            }
        }
        for (Member m : members) {
            if (m.roomId.equals(req.str(SM_ROOM)) && m.userId.equals(req.str(SM_USER))) {
                m.udpAddress = from;
                return m;
            }
        }
        return null;
    }

    /** Sends a SendMessageReq to the sender's room mates, naming the sender where it did not. */
    private void relay(Member from, Tlv msg) {
        msg.fields.putIfAbsent(SM_APP, Tlv.value(from.appId));
        msg.fields.putIfAbsent(SM_ROOM, Tlv.value(from.roomId));
        msg.fields.putIfAbsent(SM_USER, Tlv.value(from.userId));
        byte[] frame = new Tlv(MODULE_MEDIA, SEND_MESSAGE, msg.id).putAll(msg).encode();
        Byte type = msg.i8(SM_TYPE);
        if (type == null || type != 0) {
            System.out.println("VoiceServerV2 message type " + type + " from " + from.userId);
        }
        for (Member o : members) {
            if (o != from && o.sameRoom(from)) {
                if (o.udpAddress != null) {
                    sendUdp(frame, o.udpAddress);
                } else if (type == null || type != 0) {
                    // The SDK plays audio only from UDP, so audio waits for the member's address.
                    o.conn.send(frame);
                }
            }
        }
    }

    private void sendUdp(byte[] frame, SocketAddress to) {
        try {
            udp.send(new DatagramPacket(frame, frame.length, to));
        } catch (IOException e) {
            System.out.println("VoiceServerV2 udp send: " + e);
        }
    }

    /**
     * One TLV frame: header (int32 total length, uint16 module id, uint16 message code, uint32
     * message id, uint16 0) and fields (uint8 tag, int32 length, value).
     */
    static class Tlv {
        static final int HEADER = 14;
        final int module, code;
        final long id;
        final Map<Integer, byte[]> fields = new LinkedHashMap<>();

        Tlv(int module, int code, long id) {
            this.module = module;
            this.code = code;
            this.id = id;
        }

        static Tlv decode(byte[] data, int length) {
            ByteBuffer b = ByteBuffer.wrap(data, 0, length);
            int total = b.getInt();
            Tlv t = new Tlv(b.getShort() & 0xFFFF, b.getShort() & 0xFFFF, b.getInt() & 0xFFFFFFFFL);
            b.getShort();
            b.limit(Math.min(total, length));
            while (b.remaining() >= 5) {
                int tag = b.get() & 0xFF;
                byte[] v = new byte[b.getInt()];
                b.get(v);
                t.fields.put(tag, v);
            }
            return t;
        }

        static byte[] value(Object v) {
            if (v instanceof Byte) {
                return new byte[]{(Byte) v};
            } else if (v instanceof Integer) {
                return ByteBuffer.allocate(4).putInt((Integer) v).array();
            } else if (v instanceof Long) {
                return ByteBuffer.allocate(8).putLong((Long) v).array();
            } else if (v instanceof String) {
                return ((String) v).getBytes(StandardCharsets.UTF_8);
            }
            return (byte[]) v;
        }

        Tlv put(int tag, Object v) {
            if (v != null) {
                fields.put(tag, value(v));
            }
            return this;
        }

        Tlv putAll(Tlv o) {
            fields.putAll(o.fields);
            return this;
        }

        String str(int tag) {
            byte[] v = fields.get(tag);
            return v == null ? null : new String(v, StandardCharsets.UTF_8);
        }

        Byte i8(int tag) {
            byte[] v = fields.get(tag);
            return v == null || v.length < 1 ? null : v[0];
        }

        byte[] encode() {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Map.Entry<Integer, byte[]> f : fields.entrySet()) {
                byte[] v = f.getValue();
                body.write(f.getKey());
                body.writeBytes(ByteBuffer.allocate(4).putInt(v.length).array());
                body.writeBytes(v);
            }
            ByteBuffer b = ByteBuffer.allocate(HEADER + body.size());
            b.putInt(HEADER + body.size()).putShort((short) module).putShort((short) code)
                    .putInt((int) id).putShort((short) 0).put(body.toByteArray());
            return b.array();
        }
    }
}
