/*
 * Exercises the page's protocol-v1 jobs through one WebViewBridge session that every test in the
 * class shares through static fields. The first @Before starts VoiceServerV1, builds a page whose
 * WebView only records scripts, and logs in; later @Before calls only move from past the scripts
 * already seen. Tests send jobs with sendMessage(id, json) or the bridge's push and pull calls,
 * read the page's answers through await, and watch the troop side with V1Peer clients. A test that
 * breaks the session, by logging out or cutting the connection, brings it back to a logged-in
 * state before it ends.
 */
package com.quadatra.voice.lib.login;

import static com.norletix.audio.codec.CodecManagerTest.sine;
import static com.norletix.audio.codec.CodecManagerTest.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.NetworkStatusReceiver;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lorradex.world.MainActivity;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.utils.AudioDataUtils;
import com.quadatra.stubs.StubServerConfig;
import com.quadatra.stubs.server.VoiceServerV1;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.StandIns;
import com.quadatra.voice.lib.common.AppInfo;
import com.quadatra.voice.lib.config.ConfigManager;
import com.quadatra.voice.lib.connection.SignalConnectionV1;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutReq;
import com.quadatra.voice.lib.tlv.protocolv1.MicReq;
import com.quadatra.voice.lib.tlv.protocolv1.ModeChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.TroopsChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The page's jobs over protocol v1, through WebViewBridge, QuadaTraLib and the stand-in
 * VoiceServerV1; the room's other users are raw peers (V1Peer). The SDK keeps singletons for the
 * JVM, so the tests share one page session, set up by the first one; each leaves it logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    /**
     * The logout test inserts a userId field at the front of this object to log in again as the
     * same user.
     */
    private static final String LOGIN = "{\"appId\":\"app1\",\"roomId\":\"room1\",\"thirdUser\":{\"uid\":\"u1\",\"nickname\":\"Bob\"}}";
    private static final List<String> scripts = new CopyOnWriteArrayList<>();
    private static WebViewBridge bridge;
    private static int tcpPort;
    /** The page user's yunvaId. */
    private static String pageId;
    /** await looks at the page's calls from this index on. */
    private static int from;

    @Before
    public void session() throws Exception {
        // Granted before every test, since each test runs with a new application while the SDK
        // session carries over.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // bridge is null only for the first test to run, which starts the server and builds the
        // one page session.
        if (bridge == null) {
            int httpPort = StandIns.freePort();
            tcpPort = StandIns.freePort();
            // Both servers listen on freshly found free ports; the HTTP port is kept in a system
            // property so a test can point it elsewhere and put it back.
            VoiceServerV1.main(new String[]{String.valueOf(httpPort), String.valueOf(tcpPort)});
            System.setProperty("v1.http.port", String.valueOf(httpPort));
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            CommonLib.getInstance().setContext(activity);
            ConfigManager.getInstance().setDelegate(new StubServerConfig());
            WebView page = new WebView(activity) {
                @Override
                public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                    scripts.add(script);
                }
            };
            bridge = new WebViewBridge();
            bridge.attach(page, QuadaTraLib.getInstance());
            bridge.init("app1", "{\"env\":2}");
            bridge.sendMessage("1", LOGIN);
            // once connected (status 3) the bridge sends its login again: both are answered
            from = await("onMessage", "\"messageId\":2,", "\"result\":0") + 1;
            await("onMessage", "\"messageId\":2,", "\"result\":0");
            pageId = AppInfo.getInstance().getUserId();
        }
        // Each test looks only at scripts the page gets after this point.
        from = scripts.size();
    }

    @Test
    public void initAndLogin() throws Exception {
        // Setting from to 0 looks back over the whole session, setup included; each await scans
        // from 0 again, so the order of the three is not checked.
        from = 0;
        await("onStatus", "\"code\":2");
        await("onStatus", "\"code\":3");
        await("onMessage", "\"messageId\":2,", "\"result\":0", "\"userId\":\"" + pageId + "\"");
    }

    @Test
    public void logoutThenLoginAgain() throws Exception {
        try (V1Peer peer = new V1Peer(tcpPort, "room1")) {
            bridge.sendMessage("3", "{\"appId\":\"app1\"}");
            // messageId 3 is answered first by an onSend for it, then by a logout answer with
            // messageId 4.
            await("onSend", "\"messageId\":3,");
            await("onMessage", "\"messageId\":4,", "\"result\":0");
            // The peer sees the page leave as changeType 2 and, after the new login, join as
            // changeType 1; that login also leaves the session logged in for the next test.
            assertChange(2, pageId, peer.next(TroopsChangeNotify.class));
            // again as the same user, with the id its login answer named, as the session began
            bridge.sendMessage("1", LOGIN.replaceFirst("\\{", "{\"userId\":\"" + pageId + "\","));
            await("onMessage", "\"messageId\":2,", "\"result\":0");
            assertChange(1, pageId, peer.next(TroopsChangeNotify.class));
        }
    }

    @Test
    public void micOnPushesThenMicOff() throws Exception {
        // The microphone has to be fed before the mic turns on, so the peer gets a voice packet
        // from the page.
        feedMicrophone(400);
        try (V1Peer peer = new V1Peer(tcpPort, "room1")) {
            // micType 1 turns the mic on and 0 turns it off; each is answered with messageId 6
            // echoing the micType.
            bridge.sendMessage("5", "{\"micType\":1}");
            await("onMessage", "\"messageId\":6,", "\"micType\":1", "\"result\":0");
            assertEquals(pageId, String.valueOf(peer.next(VoiceMessageNotify.class).getYunvaId()));
            bridge.sendMessage("5", "{\"micType\":0}");
            await("onMessage", "\"messageId\":6,", "\"micType\":0", "\"result\":0");
        }
    }

    @Test
    public void messagesBetweenPageAndPeer() throws Exception {
        try (V1Peer peer = new V1Peer(tcpPort, "room1")) {
            bridge.sendMessage("18", "{\"msgType\":1,\"textMsg\":\"hello\"}");
            await("onMessage", "\"messageId\":19,", "\"result\":0");
            TextMessageNotify text = peer.next(TextMessageNotify.class);
            assertEquals("hello", text.getText());
            assertEquals(pageId, String.valueOf(text.getYunvaId()));

            // the troops list names the page's third user and the peer
            bridge.sendMessage("7", "{\"appId\":\"app1\"}");
            // The troops list, answered as messageId 8, must name both the page's third user u1
            // and the peer.
            await("onMessage", "\"messageId\":8,", "\"uid\":\"u1\"", "\"yunvaId\":\"" + peer.yunvaId + "\"");

            peer.text("hi from peer");
            // The peer's text reaches the page as messageId 18, the same id the page sends texts
            // with, tagged with the peer's id and the room.
            await("onMessage", "\"messageId\":18,", "\"msgType\":1", "\"textMsg\":\"hi from peer\"",
                    "\"userId\":\"" + peer.yunvaId + "\"", "\"roomId\":\"room1\"");
        }
    }

    /** Mode 2 runs with a leader; the troop's notify carries the nickname of the page's login. */
    @Test
    public void modeSettingReachesTheTroopWithTheNickname() throws Exception {
        try (V1Peer peer = new V1Peer(tcpPort, "room1")) {
            bridge.sendMessage("22", "{\"micMode\":2}");
            await("onMessage", "\"messageId\":25,", "\"mode\":2", "\"leaderMode\":1");
            ModeChangeNotify notify = peer.next(ModeChangeNotify.class);
            assertEquals("Bob", notify.getNickname());
            assertEquals(pageId, String.valueOf(notify.getYunvaId()));
            assertEquals(2, (int) notify.getMode());
            assertEquals(1, (int) notify.getLeaderMode());
        }
    }

    @Test
    public void playingAnEmptyPathFails() throws Exception {
        bridge.startPlayVoice("");
        // Instead of a start, the page gets a stop callback whose error text begins with the code
        // shown.
        await("onPlayStop", "10010 : ");
    }

    /** Joins, mic requests, leaves and dropped connections of others reach the page. */
    @Test
    public void troopChangesReachThePage() throws Exception {
        try (V1Peer peer = new V1Peer(tcpPort, "room1")) {
            String user = "\"userId\":\"" + peer.yunvaId + "\"";
            // The peer's join, made in its constructor, reaches the page as messageId 32 with
            // changeType 1.
            await("onMessage", "\"messageId\":32,", "\"changeType\":1", user, "\"nickname\":\"peer\"");
            MicReq mic = MessageBuilderV1.buildMicReq();
            mic.setActionType("1");
            mic.setTroopsId(peer.troopsId);
            mic.setYunvaId(peer.yunvaId);
            peer.send(mic);
            // A mic request sent by the peer reaches the page as messageId 24.
            await("onMessage", "\"messageId\":24,", "\"actionType\":1", user, "\"nickname\":\"peer\"");
            LogoutReq logout = MessageBuilderV1.buildLogoutReq();
            logout.setTroopsId(peer.troopsId);
            logout.setYunvaId(peer.yunvaId);
            peer.send(logout);
            await("onMessage", "\"messageId\":32,", "\"changeType\":2", user);
        }
        // This peer closes its socket without logging out; the page hears of the dropped
        // connection as messageId 35 with state 0.
        V1Peer dropped = new V1Peer(tcpPort, "room1");
        dropped.close();
        await("onMessage", "\"messageId\":35,", "\"state\":0", "\"userId\":\"" + dropped.yunvaId + "\"");
    }

    /**
     * The page's microphone reaches a peer while pushing; the peer's voice is played on the page
     * while pulled, and not after stopPull (what the peer says then never plays, even once pulled
     * again).
     */
    @Test
    public void voiceBetweenPageAndPeer() throws Exception {
        feedMicrophone(400);
        List<short[]> played = new CopyOnWriteArrayList<>();
        // Every buffer written to an AudioTrack is turned into samples and kept, so the test can
        // look for tones in what the page plays.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            short[] pcm = new short[data.length / 2];
            AudioDataUtils.toShortBigArray(data, pcm);
            played.add(pcm);
        });
        CodecManager codec = CodecManager.getInstance();
        try (V1Peer peer = new V1Peer(tcpPort, "room1")) {
            bridge.startPush();
            peer.next(VoiceMessageNotify.class);
            // The first voice packet is skipped, and the second one is the one decoded.
            VoiceMessageNotify heard = peer.next(VoiceMessageNotify.class);
            bridge.stopPush();
            assertEquals(pageId, String.valueOf(heard.getYunvaId()));
            // Codec handles are named; the test's own decoder and encoder run under "peer", apart
            // from the page's.
            codec.openDecodeHandler("peer");
            short[] pcm = new short[800];
            // A packet decodes to exactly 800 samples, which is five 160-sample frames at 8000 Hz
            // and the size speak encodes per packet.
            assertEquals(800, codec.decode("peer", heard.getMsg(), pcm));
            assertTrue(tone(pcm, 400, 400, 400, 8000) > 2000);

            String id = String.valueOf(peer.yunvaId);
            codec.openEncodeHandler("peer");
            bridge.startPull(id);
            speak(peer, 1000);
            awaitTone(played, 0, 1000);
            bridge.stopPull(id);
            speak(peer, 1600);
            // The text follows the 1600 Hz packets on the same socket, so waiting for it gives
            // those packets time to reach the page before pulling again.
            peer.text("after stopPull");
            await("onMessage", "\"textMsg\":\"after stopPull\"");
            bridge.startPull(id);
            // Only buffers played after this index count as output of the second pull.
            int mark = played.size();
            speak(peer, 1000);
            awaitTone(played, mark, 1000);
            bridge.stopPull(id);
            // No buffer played at any point may hold the 1600 Hz tone spoken between stopPull and
            // the second startPull.
            for (short[] p : played) {
                assertTrue(tone(p, 400, 400, 1600, 8000) < 500);
            }
        }
    }

    /** Eight packets of a tone, as the page's own push sends them: five AMR frames each. */
    private static void speak(V1Peer peer, double f) throws Exception {
        for (int p = 0; p < 8; p++) {
            byte[] encoded = new byte[1024];
            // The start position advances by 800 samples per packet, as at[0] does in
            // feedMicrophone, so the packets continue one tone; encode's returned length trims the
            // 1024-byte buffer.
            int len = CodecManager.getInstance().encode("peer", sine(800, p * 800, f, 6000, 8000), encoded);
            peer.voice(Arrays.copyOf(encoded, len));
        }
    }

    private static void awaitTone(List<short[]> played, int mark, double f) throws InterruptedException {
        // Polls every 20 ms for up to 15 s, looking only at buffers from mark on.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (int i = mark; i < played.size(); i++) {
                if (tone(played.get(i), 400, 400, f, 8000) > 2000) {
                    return;
                }
            }
        }
        fail("no " + f + " Hz played");
    }

    /** The microphone hears a tone, in real time. */
    private static void feedMicrophone(double f) {
        int[] at = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Each read gets the next size samples of the sine; at[0] carries the position
                // across reads because a lambda can't reassign a local.
                System.arraycopy(sine(size, at[0], f, 8000, record.getSampleRate()), 0, buffer, offset, size);
                at[0] += size;
                try {
                    // Sleeping size divided by the sample rate keeps reads at real-time pace; for
                    // example, 320 samples at 8000 Hz wait 40 ms.
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so the recording thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private static void assertChange(int changeType, String userId, TroopsChangeNotify notify) {
        assertEquals(changeType, (int) notify.getChangeType());
        assertEquals(userId, String.valueOf(notify.getYunvaId()));
    }

    /**
     * Idles the main looper until the page gets a call of method, from index from on, whose
     * argument holds every part; returns its index.
     */
    private static int await(String method, String... parts) throws InterruptedException {
        // Bridge calls look like javascript:(method)('argument'), so the argument is what lies
        // between this prefix and the closing two characters, with escaped single quotes undone.
        String prefix = "javascript:(" + method + ")('";
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            next:
            for (int i = from; i < scripts.size(); i++) {
                String script = scripts.get(i);
                if (!script.startsWith(prefix)) {
                    continue;
                }
                String arg = script.substring(prefix.length(), script.length() - 2).replace("\\'", "'");
                for (String part : parts) {
                    if (!arg.contains(part)) {
                        // A missing part skips to the next script, not the next poll.
                        continue next;
                    }
                }
                // The index lets callers set from just past this call.
                return i;
            }
        }
        fail("no " + method + " with " + String.join(" ", parts) + " in " + scripts.subList(from, scripts.size()));
        return -1;
    }

    /**
     * An unreachable TCP server is tried again only after the retry delay of the device's clock,
     * not at once in a loop; once the server is back, the page is logged in again.
     */
    @Test
    public void unreachableServerIsRetriedAfterTheDelay() throws Exception {
        SignalConnectionV1 tcp = (SignalConnectionV1) sdk("tcpClientManager");
        ConnectionParam live = tcp.getConnectionParam();
        int dead = StandIns.freePort();
        // Points the TCP connection at a port with no listener, then drops the live connection so
        // it reconnects there.
        tcp.setConfigParam(ConnectionParam.create().setAddress("127.0.0.1", dead).setType("TCP").build());
        tcp.disConnect();
        // pass advances the device clock, not real time; after the one failed try, another real
        // second must bring no second try, since the retry waits on the device clock.
        pass(4000);
        StandIns.awaitConnectTries(dead, 1, 15000);
        Thread.sleep(1000);
        assertEquals(1, StandIns.connectTries(dead));
        // Restoring the live address and letting the delay pass again reconnects and logs the page
        // back in.
        tcp.setConfigParam(live);
        pass(4000);
        await("onStatus", "\"code\":3");
        await("onMessage", "\"messageId\":2,", "\"result\":0");
    }

    /**
     * A network change while a failed login waits for its retry starts a new login in place of
     * that retry: one retry still follows each failure.
     */
    @Test
    public void networkChangeDuringALoginRetryKeepsOneRetry() throws Exception {
        String httpPort = System.getProperty("v1.http.port");
        SignalConnectionV1 tcp = (SignalConnectionV1) sdk("tcpClientManager");
        // Both the TCP address and the HTTP port point at unused ports, so every login attempt
        // fails with result -1.
        tcp.setConfigParam(ConnectionParam.create().setAddress("127.0.0.1", StandIns.freePort()).setType("TCP").build());
        tcp.disConnect();
        System.setProperty("v1.http.port", String.valueOf(StandIns.freePort()));
        try {
            bridge.sendMessage("1", LOGIN);
            // from moves past each -1 answer, so each await needs a new one.
            from = await("onMessage", "\"messageId\":2,", "\"result\":-1") + 1;
            // a network broadcast, handed to the SDK's receiver (each test has a new application)
            Context context = CommonLib.getInstance().getContext();
            ((NetworkStatusReceiver) sdk("networkReceiver")).onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The broadcast starts a new login at once, and it fails as well.
            from = await("onMessage", "\"messageId\":2,", "\"result\":-1") + 1;
            pass(4000);
            await("onMessage", "\"messageId\":2,", "\"result\":-1");
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            // Counted from past the second failure, the list holds the one retry and nothing more;
            // a retry left over from the first failure would make two.
            assertEquals(1, scripts.subList(from, scripts.size()).stream().filter(s -> s.contains("\"result\":-1")).count());
        } finally {
            // The HTTP port is put back even if an assert fails, so later tests can log in.
            System.setProperty("v1.http.port", httpPort);
        }
        pass(4000);
        // With the HTTP port back, the next retry logs the page in again, so the session is left
        // usable.
        await("onMessage", "\"messageId\":2,", "\"result\":0");
    }

    /** A part of the page's voice service inside the SDK. */
    private static Object sdk(String name) throws Exception {
        // Reads QuadaTraLib's private voiceService and then the named field on it; a renamed field
        // throws NoSuchFieldException.
        Field service = QuadaTraLib.class.getDeclaredField("voiceService");
        service.setAccessible(true);
        Field part = VoiceServiceImpl.class.getDeclaredField(name);
        part.setAccessible(true);
        return part.get(service.get(QuadaTraLib.getInstance()));
    }


    /** Lets ms pass on the device's clock, and the SDK's background thread run what fell due. */
    private static void pass(long ms) {
        // Background work that is already due runs first, so it can post to the main looper; after
        // the clock moves, the background looper runs again for what fell due in the meantime.
        shadowOf(CommonLib.getInstance().getBackLooper()).idle();
        // idleFor moves the shared device clock by ms and runs the main-looper tasks that fall due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(CommonLib.getInstance().getBackLooper()).idle();
    }
}
