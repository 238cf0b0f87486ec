/*
 * Drives the Unity entry class end to end against a VoiceServerV2 started inside the test JVM,
 * with other room members played by Peer objects that log in over TCP and send TLV frames over
 * UDP. Before each test, init starts the server once per JVM on a free port, hooks the speaker and
 * stdout, and initialises Unity; release then ends the session. Tests call
 * ChatManageUnity3dExtension methods and read its answers through UnityReplies.await, while played
 * collects the PCM written to the shadowed AudioTrack for awaitPlayed and assertSilentWhile to
 * inspect. Peers are closed by try-with-resources, so their voice threads stop before release
 * runs.
 */
package com.quadatra.udprealtime.u3d.api;

import android.os.Looper;

import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.utils.AudioDataUtils;
import com.quadatra.stubs.server.VoiceServerV2;
import com.quadatra.voice.lib.StandIns;
import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomReq;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocol.notify.LogoutRoomNotify;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.norletix.audio.codec.CodecManagerTest.sine;
import static com.norletix.audio.codec.CodecManagerTest.tone;
import static com.quadatra.udprealtime.u3d.api.UnityReplies.assertResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Unity session jobs end to end: ChatManageUnity3dExtension -> QuadaTraLib -> v2
 * VoiceServiceImpl -> the stand-in VoiceServerV2, with other members speaking the project's codec
 * over plain sockets. Unity's replies are the UnitySendMessage lines the Unity stand-in prints.
 * Each test has its own session: init before, Release after.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatManageUnity3dExtensionTest {
    /**
     * PACKET is 100 ms of audio at RATE (1600 / 16000 = 0.1 s), and TONE is the frequency in Hz
     * that bob's voice carries and that awaitPlayed listens for.
     */
    private static final int RATE = 16000, PACKET = 1600, TONE = 500;
    /**
     * Static, so the server started in the first init serves every later test in this JVM; 0 means
     * it has not been started yet.
     */
    private static int port;

    /**
     * Filled by the AudioTrack listener on the playback thread and drained by the test thread,
     * hence a blocking queue.
     */
    private final BlockingQueue<byte[]> played = new LinkedBlockingQueue<>();
    private UnityReplies replies;
    private ChatManageUnity3dExtension unity;

    @Before
    public void init() throws Exception {
        // The port goes into v2.port before the server starts;
        // unreachableServerIsRetriedAfterTheDelay points that property at a dead port and then
        // restores it.
        if (port == 0) {
            port = StandIns.freePort();
            System.setProperty("v2.port", String.valueOf(port));
            VoiceServerV2.main(new String[]{String.valueOf(port)});
        }
        // Queues a copy of each speaker write, so the bytes checked later are the ones written at
        // that moment; the listener is added again in every init.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.add(pcm.clone()));
        // Created before startUnity, so stdout is already hooked when Unity's first replies are
        // printed.
        replies = new UnityReplies();
        unity = UnityReplies.startUnity();
        unity.ChatSDKInit(2, "app1", 1, "Game");
        // Each test starts from a freshly initialised SDK and fails here if the init reply does
        // not carry result 0.
        assertResult(0, replies.await("onSDKInitDidFinish", ""));
    }

    @After
    public void release() {
        // Ends the session even after a failed test, so the next init starts uninitialised; close
        // then puts the original System.out back.
        unity.Release();
        replies.close();
    }

    /**
     * Logs alice into room1 and requires result 0 before any step that needs a session.
     */
    private void login() throws InterruptedException {
        unity.ChatSDKLogin("alice", "room1");
        assertResult(0, replies.await("onLoginResp", ""));
    }

    /**
     * The Peer constructor sends the LoginRoomReq; waiting for Unity's onLoginNotify with that
     * userId means the server has seated the peer before the test makes it write or speak.
     */
    private Peer join(String userId) throws Exception {
        Peer peer = new Peer(userId);
        replies.await("onLoginNotify", "\"userId\":\"" + userId + "\"");
        return peer;
    }

    @Test
    public void micAndLoginRefusedWithoutLoginOrIds() throws Exception {
        // With no login yet, the mic request must be refused with 10004, and a login with an empty
        // user and room must get 10000.
        unity.ChatMic(true);
        assertResult(10004, replies.await("onChatMicResp", ""));
        unity.ChatSDKLogin("", "");
        assertResult(10000, replies.await("onLoginResp", ""));
    }

    @Test
    public void loginAndLogoutWithTheOtherMembersNotices() throws Exception {
        login();
        // Resources close in reverse order, carol then bob, each closing its sockets.
        try (Peer bob = join("bob"); Peer carol = join("carol")) {
            // Bob's logout must reach alice as an onLogoutNotify naming both bob and room1.
            bob.logout();
            String gone = replies.await("onLogoutNotify", "\"userId\":\"bob\"");
            assertTrue(gone, gone.contains("\"roomId\":\"room1\""));

            // Alice's own logout must be answered with result 0.
            unity.logout();
            assertResult(0, replies.await("onLogoutResp", ""));
            // the server has let alice go: carol hears of it
            carol.awaitLeft("alice");
        }
    }

    @Test
    public void micOnIsListedWithItsUser() throws Exception {
        login();
        // a microphone paced as a device gives it: 20 ms a read
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                try {
                    // A read of size samples sleeps size / RATE seconds, e.g. 320 samples wait 320
                    // * 1000 / 16000 = 20 ms, so the recorder gets audio no faster than real time.
                    Thread.sleep(size * 1000L / RATE);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Leaves the buffer's contents as they are and reports every requested sample as
                // read; only the pacing matters here.
                return size;
            }
        });
        unity.ChatMic(true);
        String on = replies.await("onChatMicResp", "");
        assertResult(0, on);
        // The mic reply must carry both result 0 and onoff 1.
        assertTrue(on, on.contains("\"onoff\":1"));
        // the list fills as alice's voice goes out
        String list = "";
        // micQueryList is polled until alice appears or 10 s pass, since she is only listed once
        // her voice has gone out; each poll waits for its own reply.
        for (long end = System.currentTimeMillis() + 10000; !list.contains("\"userId\":\"alice\"") && System.currentTimeMillis() < end; ) {
            unity.micQueryList();
            list = replies.await("onMicQueryListResp", "");
        }
        // The whole entry is compared, so micStatus 1 and the room must match as well as the user.
        assertTrue(list, list.contains("{\"micStatus\":1,\"roomId\":\"room1\",\"userId\":\"alice\"}"));

        unity.ChatMic(false);
        String off = replies.await("onChatMicResp", "");
        assertResult(0, off);
        assertTrue(off, off.contains("\"onoff\":0"));
        unity.micQueryList();
        // Once the mic is off the list must be empty at once, without polling.
        assertEquals("{\"userMicInfos\":[]}", replies.await("onMicQueryListResp", ""));
    }

    @Test
    public void textMessagesBothWays() throws Exception {
        login();
        try (Peer bob = join("bob")) {
            // The last argument is checked below as the ext2 that bob receives.
            unity.sendMessage("hello bob", "", 1, "e2");
            assertResult(0, replies.await("onSendTextMessageResp", ""));
            // read skips other frames on bob's socket, such as login notices, until a
            // SendMessageReq arrives.
            SendMessageReq got = bob.read(SendMessageReq.class);
            assertEquals("hello bob", got.getTextMsg());
            assertEquals("alice", got.getUserId());
            assertEquals("e2", got.getExt2());

            bob.sendText("hi alice");
            // Bob's text comes back to Unity as an onTextMessageNotify with msgType 1 in alice's
            // room.
            String notify = replies.await("onTextMessageNotify", "\"textMsg\":\"hi alice\"");
            assertTrue(notify, notify.contains("\"roomId\":\"room1\",\"userId\":\"bob\",\"msgType\":1,"));
        }
    }

    @Test
    public void peerVoiceIsPlayedWithItsVolume() throws Exception {
        login();
        try (Peer bob = join("bob")) {
            // speak starts bob's voice thread; awaitPlayed returns once a 100 ms write carrying
            // the 500 Hz tone reaches the speaker.
            bob.speak();
            awaitPlayed();
            // The volume reaches Unity as an onTextMessageNotify with msgType 0; its avgPower is
            // parsed and must exceed 5 (bob's frames carry 7.5 in agvPower).
            String volume = replies.await("onTextMessageNotify", "\"userId\":\"bob\",\"msgType\":0,");
            Matcher power = Pattern.compile("\"avgPower\":\"([0-9.]+)\"").matcher(volume);
            assertTrue(volume, power.find() && Float.parseFloat(power.group(1)) > 5);
        }
    }

    @Test
    public void pausedOrUnpulledVoiceIsNotPlayed() throws Exception {
        login();
        try (Peer bob = join("bob")) {
            bob.speak();
            awaitPlayed();
            // Pausing playback must keep the speaker silent while bob keeps sending, and unpausing
            // must bring his tone back; stopPull and startPull for bob are checked the same way.
            unity.setPausePlayRealAudio(true);
            assertSilentWhile(bob);
            unity.setPausePlayRealAudio(false);
            awaitPlayed();

            unity.stopPull("bob");
            assertSilentWhile(bob);
            unity.startPull("bob");
            awaitPlayed();
        }
    }

    @Test
    public void releaseSilencesUnityAndInitWorksAgain() throws Exception {
        login();
        try (Peer bob = join("bob")) {
            // Release while still logged in: the server must log alice out, which bob sees as a
            // LogoutRoomNotify.
            unity.Release();
            bob.awaitLeft("alice");
            bob.sendText("anyone?");
            // not initialised: a listening Unity would be told so
            unity.ChatMic(true);
            // Neither bob's text nor the mic call may produce any Unity message; rest idles the
            // main looper first, so posted replies would show up.
            assertEquals("[]", replies.rest().toString());

            // A second init in the same process must succeed after Release.
            unity.ChatSDKInit(2, "app1", 1, "Game");
            assertResult(0, replies.await("onSDKInitDidFinish", ""));
        }
    }

    /** An unreachable server is tried again after the retry delay, not at once in a loop. */
    @Test
    public void unreachableServerIsRetriedAfterTheDelay() throws Exception {
        // A free port with nothing listening; the login below is expected to try it, because
        // v2.port now names it.
        int dead = StandIns.freePort();
        System.setProperty("v2.port", String.valueOf(dead));
        try {
            unity.ChatSDKLogin("alice", "room1");
            // After the first failed connect, a further second of wall-clock time must pass with
            // the count still at 1, so the retry is not immediate.
            StandIns.awaitConnectTries(dead, 1, 10000);
            Thread.sleep(1000);
            assertEquals(1, StandIns.connectTries(dead));
            // Advancing the paused main looper's clock by 10 s runs the delayed retry, which must
            // produce the second failed connect.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            StandIns.awaitConnectTries(dead, 2, 10000);
        } finally {
            // Restores the real server's port, so the release after this test and all later tests
            // reach VoiceServerV2.
            System.setProperty("v2.port", String.valueOf(port));
        }
    }


    /** Waits until the speaker plays bob's tone (10 s at most). */
    private void awaitPlayed() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // poll's timeout shrinks to the time left, so the loop gives up after 10 s overall however
        // many writes arrive; a null from poll means time is up.
        for (byte[] pcm; (pcm = played.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            // Two bytes per 16-bit sample: a 3200-byte write gives 1600 samples.
            short[] samples = new short[pcm.length / 2];
            AudioDataUtils.toShortBigArray(pcm, samples);
            // Only writes exactly one packet long are examined; tone is given 320 and PACKET - 320
            // = 1280, and the 500 Hz measure must exceed 3000, so writes of other sizes or without
            // bob's tone are passed over.
            if (samples.length == PACKET && tone(samples, 320, PACKET - 320, TONE, RATE) > 3000) {
                return;
            }
        }
        fail("bob's voice was not played");
    }

    /** Nothing is played while bob sends ten packets (after two more for a write under way). */
    private void assertSilentWhile(Peer bob) throws Exception {
        // Two packets first, so a write already under way when the pause took effect can finish;
        // then the queue is emptied, and ten more packets 50 ms apart give about 500 ms in which
        // no write may arrive.
        bob.awaitSent(2);
        played.clear();
        bob.awaitSent(10);
        assertEquals("writes to the speaker", 0, played.size());
    }

    /** Another member of room1: logs in over TCP and speaks over UDP with the project's codecs. */
    private static class Peer implements AutoCloseable {
        private final String userId;
        private final Socket socket;
        private final DataInputStream in;
        /**
         * Sends the voice frames from an ephemeral local port.
         */
        private final DatagramSocket udp = new DatagramSocket();
        /**
         * Written by the voice thread and read by awaitSent on the test thread.
         */
        private final AtomicInteger sent = new AtomicInteger();
        private volatile Thread voice;

        Peer(String userId) throws Exception {
            this.userId = userId;
            socket = new Socket("127.0.0.1", port);
            // Reads on this socket fail after 10 s without data instead of blocking a test
            // forever.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            LoginRoomReq login = MessageBuilder.builderLoginRoomReq();
            login.setAppId("app1");
            login.setRoomId("room1");
            login.setUserId(userId);
            // The login frame is sent at construction; join then waits until Unity hears of it.
            send(login);
        }

        void send(TlvSignal signal) throws Exception {
            // Each signal goes out as one frame encoded by TlvManagerV1 on the TCP connection.
            socket.getOutputStream().write(TlvManagerV1.getInstance().encodeData(signal));
        }

        /**
         * Fills the fields that all this peer's messages share; callers pass 1 for text and 0 for
         * voice, the msgType values that Unity's notices report.
         */
        private SendMessageReq message(byte type) {
            SendMessageReq req = MessageBuilder.builderSendMessageReq();
            req.setAppId("app1");
            req.setRoomId("room1");
            req.setUserId(userId);
            req.setMsgType(type);
            return req;
        }

        void sendText(String text) throws Exception {
            SendMessageReq req = message((byte) 1);
            req.setTextMsg(text);
            send(req);
        }

        void logout() throws Exception {
            LogoutRoomReq req = MessageBuilder.builderLogoutRoomReq();
            req.setRoomId("room1");
            req.setUserId(userId);
            send(req);
        }

        /** Sends a 500 Hz tone over UDP, one 100 ms AMR-WB packet every 50 ms, until closed. */
        void speak() {
            CodecManager codec = CodecManager.getInstance();
            codec.openEncodeHandler(userId);
            // Ten packets are encoded up front, each 1600 samples starting at p * PACKET so the
            // tone runs on without a jump; 10 * 1600 = 16000 samples, one second of audio that the
            // sender repeats.
            byte[][] packets = new byte[10][];
            for (int p = 0; p < packets.length; p++) {
                byte[] out = new byte[2048];
                // encode returns the encoded length, and copyOf trims the 2048-byte buffer to it.
                packets[p] = Arrays.copyOf(out, codec.encode(userId, sine(PACKET, p * PACKET, TONE, 8000, RATE), out));
            }
            voice = new Thread(() -> {
                SendMessageReq req = message((byte) 0);
                req.setSampleRate(RATE);
                req.setVoiceEncodeType((byte) 1);
                req.setAgvPower("7.5");
                try {
                    InetAddress server = InetAddress.getByName("127.0.0.1");
                    // Loops until the thread is interrupted; an interrupt during sleep, or a
                    // closed socket, throws and ends the thread through the catch.
                    for (int n = 0; !Thread.interrupted(); n++) {
                        req.setMsgBody(packets[n % packets.length]);
                        req.setTimestemp(System.currentTimeMillis());
                        byte[] frame = TlvManagerV1.getInstance().encodeData(req);
                        udp.send(new DatagramPacket(frame, frame.length, server, port));
                        // Counted only after send returns, so awaitSent counts frames that were
                        // handed to the socket.
                        sent.incrementAndGet();
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    // closed
                }
            }, userId + "-voice");
            voice.start();
        }

        void awaitSent(int packets) throws InterruptedException {
            // Counts from the current total, so a call waits for that many frames beyond those
            // already sent and fails after 10 s.
            int until = sent.get() + packets;
            for (long end = System.currentTimeMillis() + 10000; sent.get() < until; Thread.sleep(10)) {
                assertTrue("no voice sent", System.currentTimeMillis() < end);
            }
        }

        /** Skips other frames until one of the type arrives. */
        <T extends TlvSignal> T read(Class<T> type) throws Exception {
            while (true) {
                // The length prefix counts the whole frame, prefix included: for 40 the next 36
                // bytes are read, and the prefix is written back into the first four bytes so
                // decode gets the complete frame.
                int length = in.readInt();
                byte[] frame = new byte[length];
                ByteBuffer.wrap(frame).putInt(length);
                in.readFully(frame, 4, length - 4);
                TlvSignal signal = TlvManagerV1.getInstance().decode(frame);
                if (type.isInstance(signal)) {
                    return type.cast(signal);
                }
            }
        }

        void awaitLeft(String user) throws Exception {
            // Reads LogoutRoomNotify frames until one names user; notices about other members are
            // dropped.
            while (!user.equals(read(LogoutRoomNotify.class).getUserId())) {
                // another member's notice
            }
        }

        @Override
        public void close() throws Exception {
            // Interrupting ends the voice loop, and join waits for it to finish before the sockets
            // close.
            if (voice != null) {
                voice.interrupt();
                voice.join();
            }
            udp.close();
            socket.close();
        }
    }
}
