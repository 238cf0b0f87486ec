package com.quadatra.udprealtime.u3d.api;

import com.quadatra.stubs.server.VoiceServerV2;
import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomReq;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import static com.quadatra.udprealtime.u3d.api.UnityReplies.assertResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 8's Unity jobs end to end: ChatManageUnity3dExtension -> QuadaTraLib -> v2 VoiceServiceImpl
 * -> the stand-in VoiceServerV2, with a second member ("bob") speaking the project's codec over a
 * plain socket. Unity's replies are the UnitySendMessage lines the Unity stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatManageUnity3dExtensionTest {
    @Test
    public void unitySessionAgainstV2Server() throws Exception {
        int port = UnityReplies.freePort();
        System.setProperty("v2.port", String.valueOf(port));
        VoiceServerV2.main(new String[]{String.valueOf(port)});
        try (UnityReplies replies = new UnityReplies()) {
            ChatManageUnity3dExtension unity = UnityReplies.startUnity();

            unity.ChatSDKInit(2, "app1", 1, "Game");
            assertResult(0, replies.await("onSDKInitDidFinish", ""));

            unity.ChatMic(true);
            assertResult(10004, replies.await("onChatMicResp", ""));

            unity.ChatSDKLogin("", "");
            assertResult(10000, replies.await("onLoginResp", ""));

            unity.ChatSDKLogin("alice", "room1");
            assertResult(0, replies.await("onLoginResp", ""));

            try (Peer bob = new Peer(port, "bob")) {
                replies.await("onLoginNotify", "\"userId\":\"bob\"");

                unity.ChatMic(true);
                String mic = replies.await("onChatMicResp", "");
                assertResult(0, mic);
                assertTrue(mic, mic.contains("\"onoff\":1"));

                unity.sendMessage("hello bob", "", 1, "e2");
                assertResult(0, replies.await("onSendTextMessageResp", ""));
                SendMessageReq got = bob.readText();
                assertEquals("hello bob", got.getTextMsg());
                assertEquals("alice", got.getUserId());

                bob.sendText("hi alice");
                String notify = replies.await("onTextMessageNotify", "\"textMsg\":\"hi alice\"");
                assertTrue(notify, notify.contains("\"userId\":\"bob\""));

                unity.micQueryList();
                assertTrue(replies.await("onMicQueryListResp", "").contains("\"userMicInfos\":["));

                bob.logout();
                String gone = replies.await("onLogoutNotify", "");
                assertTrue(gone, gone.contains("\"userId\":\"bob\"") && gone.contains("\"roomId\":\"room1\""));
            }

            unity.logout();
            assertResult(0, replies.await("onLogoutResp", ""));
        }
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
