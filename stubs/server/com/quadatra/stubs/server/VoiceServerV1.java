package com.quadatra.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the v1 voice server used by the page (login/VoiceServiceImpl, LoginManager,
 * TlvHttpClient at ConfigManager.getIndexUrl(), and the TCP host and port its troops info names).
 * HTTP (TLV body, moduleId/msgCode/msgId headers): Register (a new id and password), Auth (checks
 * the password), GetGmgcUserInfo (one account per third-party uid), GetTroopsInfo (the room's
 * troops id, this server's TCP host and port, a token). TCP: heartbeat, LoginReq (checks the
 * token), LogoutReq, MicReq with MicStateNotify to the others (actionType: the requested mic
 * type, userInfo: the requester's), ModeSettingReq with ModeChangeNotify to the whole troop,
 * GetTroopsListReq (the members' user info), ShutupReq with ShutupNotify to the others,
 * TextMessageReq with TextMessageNotify to the others, and VoiceMessageReq relayed to the others
 * as VoiceMessageNotify. A login and a logout (or a login into another troop) send
 * TroopsChangeNotify to the troop's others with the member's yunvaId and userInfo, changeType 1
 * for a join and 2 for a leave; a re-login of the same yunvaId (a reconnect, which replaces its
 * earlier entry) sends none. A connection that drops without a logout sends UserStateNotify to the
 * others with type 1 (connection) and state 0 (offline), and its member leaves the troop. The SDK
 * names none of these values; they are this server's. Frames follow the project's TLV codec,
 * written here afresh.
 *
 * Start: java stubs/server/com/quadatra/stubs/server/VoiceServerV1.java <httpPort> <tcpPort>
 * main binds 127.0.0.1, starts the server threads and returns; they keep the process alive.
 */
public class VoiceServerV1 {
    // Module ids and message codes of the protocol classes (tlv/protocolv1, info, message).
    static final int M_ACCOUNT = 8192, M_GMGC = 10496, M_TROOPS = 45824, M_TCP = 4096;
    static final int REGISTER = 1, AUTH = 3, GMGC_INFO = 1, TROOPS_INFO = 1;
    // Each reply has its request's module id and the request's code + 1.
    static final int HEARTBEAT_REQ = 1, HEARTBEAT_RESP = 2, LOGIN_REQ = 3, LOGIN_RESP = 4, LOGOUT_REQ = 5,
            MIC_REQ = 15, MODE_REQ = 21, MODE_NOTIFY = 23, LIST_REQ = 31, SHUTUP_REQ = 36, TEXT_REQ = 4101,
            VOICE_REQ = 4103, TEXT_NOTIFY = 4105, VOICE_NOTIFY = 4106, SHUTUP_NOTIFY = 4117,
            USER_STATE_NOTIFY = 19, TROOPS_CHANGE_NOTIFY = 33, MIC_STATE_NOTIFY = 35;
    // TroopsChangeNotify changeType; UserStateNotify type and state.
    static final int JOIN = 1, LEAVE = 2;
    static final byte STATE_CONNECTION = 1, STATE_OFFLINE = 0;

    private final int httpPort, tcpPort;
    private final AtomicLong ids = new AtomicLong(100000);
    private final AtomicLong notifyId = new AtomicLong();
    /** yunvaId -> account; third-party uid -> yunvaId; roomId -> troop. */
    private final Map<Long, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Long> thirdUsers = new ConcurrentHashMap<>();
    private final Map<String, Troop> troops = new ConcurrentHashMap<>();
    private final List<Member> members = new CopyOnWriteArrayList<>();

    static class Account {
        long yunvaId;
        String password, nickname;
    }

    static class Troop {
        String troopsId;
        final List<String> tokens = new CopyOnWriteArrayList<>();
        volatile byte mode, leaderMode;
        volatile Long leaderId;
    }

    /** One logged-in TCP client. */
    static class Member {
        Troop troop;
        Long yunvaId;
        String userInfo;
        Conn conn;
    }

    public static void main(String[] args) throws IOException {
        new VoiceServerV1(Integer.parseInt(args[0]), Integer.parseInt(args[1])).start();
    }

    VoiceServerV1(int httpPort, int tcpPort) {
        this.httpPort = httpPort;
        this.tcpPort = tcpPort;
    }

    void start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::onHttp);
        http.setExecutor(Executors.newFixedThreadPool(4));
        ServerSocket tcp = new ServerSocket(tcpPort, 50, InetAddress.getByName("127.0.0.1"));
        http.start();
        new Thread(() -> {
            while (!tcp.isClosed()) {
                try {
                    Conn conn = new Conn(tcp.accept());
                    new Thread(conn, "v1-conn").start();
                } catch (IOException e) {
                    System.out.println("VoiceServerV1 accept: " + e);
                }
            }
        }, "v1-tcp-accept").start();
        System.out.println("VoiceServerV1 HTTP on 127.0.0.1:" + httpPort + ", TCP on 127.0.0.1:" + tcpPort);
    }

    // ---- HTTP: the login calls ----

    private void onHttp(HttpExchange ex) throws IOException {
        try {
            int module = Integer.parseInt(ex.getRequestHeaders().getFirst("moduleId"));
            int code = Integer.parseInt(ex.getRequestHeaders().getFirst("msgCode"));
            long id = Long.parseLong(ex.getRequestHeaders().getFirst("msgId"));
            Tlv req = Tlv.body(module, code, id, ex.getRequestBody().readAllBytes());
            Tlv resp = account(req);
            if (resp == null) {
                System.out.println("VoiceServerV1 http: unknown call " + module + "/" + code);
                send(ex, 404, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().set("moduleId", String.valueOf(resp.module));
            ex.getResponseHeaders().set("msgCode", String.valueOf(resp.code));
            ex.getResponseHeaders().set("msgId", String.valueOf(resp.id));
            send(ex, 200, resp.encodeBody());
        } catch (RuntimeException e) {
            System.out.println("VoiceServerV1 http: " + e);
            send(ex, 400, new byte[0]);
        }
    }

    private Tlv account(Tlv req) {
        Tlv resp = new Tlv(req.module, req.code + 1, req.id);
        if (req.module == M_ACCOUNT && req.code == REGISTER) {
            Account a = newAccount();
            System.out.println("VoiceServerV1 register " + a.yunvaId);
            return resp.put(1, 0).put(2, "register success").put(3, a.yunvaId).put(4, a.password);
        } else if (req.module == M_ACCOUNT && req.code == AUTH) {
            Long yunvaId = req.i64(1);
            Account a = yunvaId == null ? null : accounts.get(yunvaId);
            if (a == null || !a.password.equals(req.str(2))) {
                return resp.put(1, 1).put(2, "auth fail: unknown id or wrong password");
            }
            return resp.put(1, 0).put(2, "auth success").put(3, a.nickname);
        } else if (req.module == M_GMGC && req.code == GMGC_INFO) {
            String json = req.str(1);
            String uid = jsonField(json, "uid");
            if (uid == null) {
                return resp.put(1, 1).put(2, "third user uid missing");
            }
            String nickname = jsonField(json, "nickname");
            Account a = accounts.get(thirdUsers.computeIfAbsent(uid, k -> newAccount().yunvaId));
            if (nickname != null) {
                a.nickname = nickname;
            }
            return resp.put(1, 0).put(2, "success").put(3, a.yunvaId).put(4, a.password).put(5, a.nickname)
                    .put(6, uid).put(7, nickname);
        } else if (req.module == M_TROOPS && req.code == TROOPS_INFO) {
            String roomId = req.str(1);
            if (roomId == null || roomId.isEmpty()) {
                return resp.put(1, 1).put(2, "roomId missing");
            }
            Troop t = troops.computeIfAbsent(roomId, k -> {
                Troop n = new Troop();
                n.troopsId = String.valueOf(ids.incrementAndGet());
                return n;
            });
            String token = UUID.randomUUID().toString();
            t.tokens.add(token);
            return resp.put(1, 0).put(2, "success").put(3, t.troopsId).put(4, "127.0.0.1").put(5, tcpPort)
                    .put(6, token);
        }
        return null;
    }

    private Account newAccount() {
        Account a = new Account();
        a.yunvaId = ids.incrementAndGet();
        a.password = UUID.randomUUID().toString().substring(0, 8);
        a.nickname = "user" + a.yunvaId;
        accounts.put(a.yunvaId, a);
        return a;
    }

    private static String jsonField(String json, String name) {
        if (json == null) {
            return null;
        }
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- TCP: the troop ----

    /** One TCP client: reads length-framed TLV frames until the socket closes. */
    class Conn implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        Member member;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(Tlv t) {
            try {
                out.write(t.encode());
                out.flush();
            } catch (IOException e) {
                System.out.println("VoiceServerV1 tcp send: " + e);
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
                    onTcp(this, Tlv.decode(frame));
                }
            } catch (EOFException e) {
                // client closed
            } catch (IOException | RuntimeException e) {
                System.out.println("VoiceServerV1 tcp: " + e);
            }
            Member gone = leave(this);
            if (gone != null) {
                toTroop(gone, new Tlv(M_TCP, USER_STATE_NOTIFY, notifyId.incrementAndGet()).put(1, gone.yunvaId)
                        .put(2, gone.troop.troopsId).put(3, STATE_CONNECTION).put(4, STATE_OFFLINE)
                        .put(5, "connection lost"), false);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void onTcp(Conn conn, Tlv req) {
        Member m = conn.member;
        Tlv resp = new Tlv(M_TCP, req.code + 1, req.id);
        switch (req.code) {
            case HEARTBEAT_REQ:
                conn.send(new Tlv(M_TCP, HEARTBEAT_RESP, req.id));
                return;
            case LOGIN_REQ:
                login(conn, req);
                return;
            case LOGOUT_REQ: {
                Member gone = leave(conn);
                conn.send(resp.put(1, 0).put(2, "logout success"));
                troopsChange(gone, LEAVE);
                return;
            }
            default:
                break;
        }
        if (m == null) {
            System.out.println("VoiceServerV1 code " + req.code + " before login");
            if (req.code != VOICE_REQ) {
                conn.send(resp.put(1, 1).put(2, "not logged in"));
            }
            return;
        }
        switch (req.code) {
            case MIC_REQ:
                conn.send(resp.put(1, 0).put(2, "mic success").put(3, req.str(1)));
                toTroop(m, new Tlv(M_TCP, MIC_STATE_NOTIFY, notifyId.incrementAndGet()).put(1, m.yunvaId)
                        .put(2, req.str(1)).put(3, m.userInfo), false);
                break;
            case MODE_REQ: {
                Troop t = m.troop;
                Byte mode = req.i8(1), leaderMode = req.i8(2);
                t.mode = mode == null ? 0 : mode;
                t.leaderMode = leaderMode == null ? 0 : leaderMode;
                t.leaderId = t.leaderMode == 1 ? m.yunvaId : null;
                conn.send(resp.put(1, 0).put(2, "mode setting success"));
                Tlv notify = new Tlv(M_TCP, MODE_NOTIFY, notifyId.incrementAndGet()).put(1, m.yunvaId)
                        .put(2, req.str(4)).put(3, t.mode).put(4, t.leaderMode);
                toTroop(m, notify, true);
                break;
            }
            case LIST_REQ: {
                List<String> list = new ArrayList<>();
                for (Member o : members) {
                    if (o.troop == m.troop) {
                        list.add(o.userInfo);
                    }
                }
                conn.send(resp.put(1, 0).put(2, "success").put(3, list));
                break;
            }
            case SHUTUP_REQ:
                conn.send(resp.put(1, 0).put(2, "shutup success"));
                toTroop(m, new Tlv(M_TCP, SHUTUP_NOTIFY, notifyId.incrementAndGet()).put(1, req.i8(1))
                        .put(2, req.i64(2)).put(3, req.i32(3)).put(4, req.i8(4)), false);
                break;
            case TEXT_REQ:
                conn.send(resp.put(1, 0).put(2, "send success"));
                toTroop(m, new Tlv(M_TCP, TEXT_NOTIFY, notifyId.incrementAndGet()).put(1, m.yunvaId)
                        .put(2, req.str(3)).put(3, req.str(4)).put(4, req.str(5)), false);
                break;
            case VOICE_REQ:
                toTroop(m, new Tlv(M_TCP, VOICE_NOTIFY, notifyId.incrementAndGet()).put(1, m.yunvaId)
                        .put(2, req.fields.get(3)), false);
                break;
            default:
                System.out.println("VoiceServerV1 tcp: unknown code " + req.module + "/" + req.code);
        }
    }

    private void login(Conn conn, Tlv req) {
        Tlv resp = new Tlv(M_TCP, LOGIN_RESP, req.id);
        Troop t = null;
        for (Troop c : troops.values()) {
            if (c.troopsId.equals(req.str(1))) {
                t = c;
            }
        }
        String userInfo = req.str(3);
        String yunvaId = jsonField(userInfo, "yunvaId");
        // A token stays valid: the SDK logs in again with it after a reconnect.
        if (t == null || !t.tokens.contains(req.str(2))) {
            conn.send(resp.put(1, 1).put(2, "unknown troop or token"));
            return;
        }
        if (yunvaId == null || !yunvaId.matches("\\d+")) {
            conn.send(resp.put(1, 1).put(2, "user info without yunvaId"));
            return;
        }
        Long id = Long.valueOf(yunvaId);
        Member before = leave(conn);
        // The same user logging in again (a reconnect) replaces its earlier entry, unannounced.
        boolean again = before != null && before.troop == t && before.yunvaId.equals(id);
        if (!again) {
            troopsChange(before, LEAVE);
        }
        for (Member old : members) {
            if (old.troop == t && old.yunvaId.equals(id)) {
                leave(old.conn);
                again = true;
            }
        }
        Member m = new Member();
        m.troop = t;
        m.yunvaId = id;
        m.userInfo = userInfo;
        m.conn = conn;
        conn.member = m;
        members.add(m);
        System.out.println("VoiceServerV1 login " + yunvaId + " troop " + t.troopsId);
        conn.send(resp.put(1, 0).put(2, "login success").put(3, t.leaderId).put(4, t.leaderMode).put(5, t.mode));
        if (!again) {
            troopsChange(m, JOIN);
        }
    }

    /** Takes the connection's member out of its troop; returns it, or null when it had none. */
    private Member leave(Conn conn) {
        Member m = conn.member;
        conn.member = null;
        if (m != null && members.remove(m)) {
            System.out.println("VoiceServerV1 logout " + m.yunvaId + " troop " + m.troop.troopsId);
            return m;
        }
        return null;
    }

    /** Tells the member's troop, the member aside, that it joined or left; nothing for null. */
    private void troopsChange(Member m, int changeType) {
        if (m != null) {
            toTroop(m, new Tlv(M_TCP, TROOPS_CHANGE_NOTIFY, notifyId.incrementAndGet()).put(1, m.troop.troopsId)
                    .put(2, m.yunvaId).put(3, changeType).put(4, m.userInfo), false);
        }
    }

    /** Sends to the member's troop, the member itself only when self is true. */
    private void toTroop(Member from, Tlv t, boolean self) {
        for (Member o : members) {
            if (o.troop == from.troop && (self || o != from)) {
                o.conn.send(t);
            }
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

        static Tlv decode(byte[] frame) {
            ByteBuffer b = ByteBuffer.wrap(frame);
            b.getInt();
            int module = b.getShort() & 0xFFFF, code = b.getShort() & 0xFFFF;
            long id = b.getInt() & 0xFFFFFFFFL;
            b.getShort();
            byte[] body = new byte[b.remaining()];
            b.get(body);
            return body(module, code, id, body);
        }

        static Tlv body(int module, int code, long id, byte[] body) {
            Tlv t = new Tlv(module, code, id);
            ByteBuffer b = ByteBuffer.wrap(body);
            while (b.remaining() >= 5) {
                int tag = b.get() & 0xFF;
                byte[] v = new byte[b.getInt()];
                b.get(v);
                t.fields.put(tag, v);
            }
            return t;
        }

        Tlv put(int tag, Object v) {
            byte[] raw;
            if (v == null) {
                return this;
            } else if (v instanceof Byte) {
                raw = new byte[]{(Byte) v};
            } else if (v instanceof Integer) {
                raw = ByteBuffer.allocate(4).putInt((Integer) v).array();
            } else if (v instanceof Long) {
                raw = ByteBuffer.allocate(8).putLong((Long) v).array();
            } else if (v instanceof String) {
                raw = ((String) v).getBytes(StandardCharsets.UTF_8);
            } else if (v instanceof List) {
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (Object item : (List<?>) v) {
                    byte[] s = String.valueOf(item).getBytes(StandardCharsets.UTF_8);
                    list.writeBytes(ByteBuffer.allocate(4).putInt(s.length).array());
                    list.writeBytes(s);
                }
                raw = list.toByteArray();
            } else {
                raw = (byte[]) v;
            }
            fields.put(tag, raw);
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

        Integer i32(int tag) {
            byte[] v = fields.get(tag);
            return v == null || v.length < 4 ? null : ByteBuffer.wrap(v).getInt();
        }

        Long i64(int tag) {
            byte[] v = fields.get(tag);
            return v == null || v.length < 8 ? null : ByteBuffer.wrap(v).getLong();
        }

        byte[] encodeBody() {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Map.Entry<Integer, byte[]> f : fields.entrySet()) {
                body.write(f.getKey());
                body.writeBytes(ByteBuffer.allocate(4).putInt(f.getValue().length).array());
                body.writeBytes(f.getValue());
            }
            return body.toByteArray();
        }

        byte[] encode() {
            byte[] body = encodeBody();
            return ByteBuffer.allocate(HEADER + body.length).putInt(HEADER + body.length).putShort((short) module)
                    .putShort((short) code).putInt((int) id).putShort((short) 0).put(body).array();
        }
    }
}
