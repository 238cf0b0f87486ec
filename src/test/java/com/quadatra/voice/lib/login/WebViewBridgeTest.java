package com.quadatra.voice.lib.login;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lorradex.world.MainActivity;
import com.quadatra.stubs.StubServerConfig;
import com.quadatra.stubs.server.VoiceServerV1;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.config.ConfigManager;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.LoginReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageReq;
import com.renvatec.tlv.v1.TlvManagerV1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The page's jobs over protocol v1, through QuadaTraLib and the stand-in VoiceServerV1. The SDK
 * keeps singletons for the JVM, so one test walks the session in order.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    private final List<String> scripts = new CopyOnWriteArrayList<>();

    @Test
    public void pageSessionOverV1() throws Exception {
        int httpPort = freePort(), tcpPort = freePort();
        VoiceServerV1.main(new String[]{String.valueOf(httpPort), String.valueOf(tcpPort)});
        System.setProperty("v1.http.port", String.valueOf(httpPort));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CommonLib.getInstance().setContext(activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConfigManager.getInstance().setDelegate(new StubServerConfig());
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };
        WebViewBridge bridge = new WebViewBridge();
        bridge.attach(page, QuadaTraLib.getInstance());

        // init, then login: status 2, connect status 3, login result 0
        bridge.init("app1", "{\"env\":2}");
        await("onStatus", "\"code\":2");
        bridge.sendMessage("1", "{\"appId\":\"app1\",\"roomId\":\"room1\",\"thirdUser\":{\"uid\":\"u1\",\"nickname\":\"Bob\"}}");
        await("onStatus", "\"code\":3");
        await("onMessage", "\"messageId\":2,", "\"result\":0");

        // text to the troop
        bridge.sendMessage("18", "{\"msgType\":1,\"textMsg\":\"hello\"}");
        await("onMessage", "\"messageId\":19,", "\"result\":0");

        // mode 2 runs with a leader: the notify names leader mode 1
        bridge.sendMessage("22", "{\"micMode\":2}");
        await("onMessage", "\"messageId\":25,", "\"mode\":2", "\"leaderMode\":1");

        // troops list names the logged-in third user
        bridge.sendMessage("7", "{\"appId\":\"app1\"}");
        await("onMessage", "\"messageId\":8,", "\"thirdUsers\":[", "\"uid\":\"u1\"");

        // a second v1 user's text reaches the page as a message
        try (Socket peer = joinAsSecondUser(tcpPort, "hi from peer")) {
            await("onMessage", "\"messageId\":18,", "\"msgType\":1", "\"textMsg\":\"hi from peer\"", "\"roomId\":\"room1\"");
        }

        // mic on
        bridge.sendMessage("5", "{\"micType\":1}");
        await("onMessage", "\"messageId\":6,", "\"micType\":1", "\"result\":0");

        // playing an empty path fails with 10010 through onPlayStop
        bridge.startPlayVoice("");
        await("onPlayStop", "10010 : ");

        // logout
        bridge.sendMessage("3", "{\"appId\":\"app1\"}");
        await("onSend", "\"messageId\":3,");
        await("onMessage", "\"messageId\":4,", "\"result\":0");
    }

    /** Idles the main looper until the page gets a call of method whose argument holds every part. */
    private String await(String method, String... parts) throws InterruptedException {
        String prefix = "javascript:(" + method + ")('";
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            next:
            for (String script : scripts) {
                if (!script.startsWith(prefix)) {
                    continue;
                }
                String arg = script.substring(prefix.length(), script.length() - 2).replace("\\'", "'");
                for (String part : parts) {
                    if (!arg.contains(part)) {
                        continue next;
                    }
                }
                return arg;
            }
        }
        fail("no " + method + " with " + String.join(" ", parts) + " in " + scripts);
        return null;
    }

    /** Registers a second account over HTTP, joins room1's troop over TCP and sends a text. */
    private static Socket joinAsSecondUser(int tcpPort, String text) throws Exception {
        TlvHttpClient http = new TlvHttpClient();
        Object[] got = new Object[2];
        http.sendRegister(MessageBuilderV1.buildRegisterReq(), keep(got, 0));
        http.sendGetTroopsInfo(MessageBuilderV1.buildGetTroopsInfoReq("room1"), keep(got, 1));
        long yunvaId = ((RegisterResp) got[0]).getYunvaId();
        GetTroopsInfoResp troops = (GetTroopsInfoResp) got[1];
        LoginReq login = MessageBuilderV1.buildLoginReq();
        login.setTroopsId(troops.getTroopsId());
        login.setToken(troops.getToken());
        login.setUserInfo("{\"yunvaId\":\"" + yunvaId + "\"}");
        TextMessageReq req = MessageBuilderV1.buildTextMessageReq();
        req.setTroopsId(troops.getTroopsId());
        req.setYunvaId(yunvaId);
        req.setText(text);
        Socket socket = new Socket("127.0.0.1", tcpPort);
        OutputStream out = socket.getOutputStream();
        out.write(TlvManagerV1.getInstance().encodeData(login));
        out.write(TlvManagerV1.getInstance().encodeData(req));
        out.flush();
        return socket;
    }

    private static <T> HttpRequestCallback<T> keep(final Object[] got, final int i) {
        return new HttpRequestCallback<T>() {
            @Override
            public void onResult(T result) {
                got[i] = result;
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
