package com.quadatra.udprealtime.u3d.api;

import android.Manifest;
import android.os.Looper;

import com.lorradex.world.MainActivity;
import com.quadatra.stubs.StubServerConfig;
import com.quadatra.stubs.server.VoiceServerV2;
import com.quadatra.voice.lib.config.ConfigManager;
import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomReq;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8's Unity jobs end to end: ChatManageUnity3dExtension -> QuadaTraLib -> v2 VoiceServiceImpl
 * -> the stand-in VoiceServerV2, with a second member ("bob") speaking the project's codec over a
 * plain socket. Unity's replies are the UnitySendMessage lines the Unity stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatManageUnity3dExtensionTest {
    private static final List<String> unityLines = new ArrayList<>();

    @Test
    public void unitySessionAgainstV2Server() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("v2.port", String.valueOf(port));
        VoiceServerV2.main(new String[]{String.valueOf(port)});
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("UnitySendMessage Game.")) {
                    synchronized (unityLines) {
                        unityLines.add(line);
                    }
                }
                super.println(line);
            }
        });
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            ConfigManager.getInstance().setDelegate(new StubServerConfig());
            ChatManageUnity3dExtension unity = ChatManageUnity3dExtension.Instance();

            unity.ChatSDKInit(2, "app1", 1, "Game");
            assertResult(0, await("onSDKInitDidFinish", ""));

            unity.ChatMic(true);
            assertResult(10004, await("onChatMicResp", ""));

            unity.ChatSDKLogin("", "");
            assertResult(10000, await("onLoginResp", ""));

            unity.ChatSDKLogin("alice", "room1");
            assertResult(0, await("onLoginResp", ""));

            try (Peer bob = new Peer(port, "bob")) {
                await("onLoginNotify", "\"userId\":\"bob\"");

                unity.ChatMic(true);
                String mic = await("onChatMicResp", "");
                assertResult(0, mic);
                assertTrue(mic, mic.contains("\"onoff\":1"));

                unity.sendMessage("hello bob", "", 1, "e2");
                assertResult(0, await("onSendTextMessageResp", ""));
                SendMessageReq got = bob.readText();
                assertEquals("hello bob", got.getTextMsg());
                assertEquals("alice", got.getUserId());

                bob.sendText("hi alice");
                String notify = await("onTextMessageNotify", "\"textMsg\":\"hi alice\"");
                assertTrue(notify, notify.contains("\"userId\":\"bob\""));

                unity.micQueryList();
                assertTrue(await("onMicQueryListResp", "").contains("\"userMicInfos\":["));

                bob.logout();
                String gone = await("onLogoutNotify", "");
                assertTrue(gone, gone.contains("\"userId\":\"bob\"") && gone.contains("\"roomId\":\"room1\""));
            }

            unity.logout();
            assertResult(0, await("onLogoutResp", ""));
        } finally {
            System.setOut(out);
        }
    }

    private static void assertResult(int result, String line) {
        assertTrue(line, line.contains("{\"result\":" + result + ","));
    }

    /** Runs the main looper until Unity gets `method` with a message containing `part` (10 s at most). */
    private static String await(String method, String part) throws InterruptedException {
        String prefix = "UnitySendMessage Game." + method + " ";
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (unityLines) {
                for (int i = 0; i < unityLines.size(); i++) {
                    String line = unityLines.get(i);
                    if (line.startsWith(prefix) && line.contains(part)) {
                        unityLines.remove(i);
                        return line.substring(prefix.length());
                    }
                }
            }
            Thread.sleep(10);
        }
        fail("no " + method + " with " + part + " in " + unityLines);
        return null;
    }

    /** The room's second member: logs in over TCP with the project's codec. */
    private static class Peer implements AutoCloseable {
        private final Socket socket;
        private final DataInputStream in;

        Peer(int port, String userId) throws Exception {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            LoginRoomReq login = MessageBuilder.builderLoginRoomReq();
            login.setAppId("app1");
            login.setRoomId("room1");
            login.setUserId(userId);
            send(login);
        }

        void send(TlvSignal signal) throws Exception {
            socket.getOutputStream().write(TlvManagerV1.getInstance().encodeData(signal));
        }

        void sendText(String text) throws Exception {
            SendMessageReq req = MessageBuilder.builderSendMessageReq();
            req.setAppId("app1");
            req.setRoomId("room1");
            req.setUserId("bob");
            req.setMsgType((byte) 1);
            req.setTextMsg(text);
            send(req);
        }

        void logout() throws Exception {
            LogoutRoomReq req = MessageBuilder.builderLogoutRoomReq();
            req.setRoomId("room1");
            req.setUserId("bob");
            send(req);
        }

        /** Skips the login answers until a relayed text message arrives. */
        SendMessageReq readText() throws Exception {
            while (true) {
                int length = in.readInt();
                byte[] frame = new byte[length];
                ByteBuffer.wrap(frame).putInt(length);
                in.readFully(frame, 4, length - 4);
                TlvSignal signal = TlvManagerV1.getInstance().decode(frame);
                if (signal instanceof SendMessageReq) {
                    return (SendMessageReq) signal;
                }
            }
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
