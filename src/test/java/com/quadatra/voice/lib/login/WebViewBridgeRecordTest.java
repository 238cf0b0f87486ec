/*
 * Runs one recording through WebViewBridge in a Robolectric MainActivity and then plays it back.
 * The file server, SpokenMic, audio permission and config delegate are set up before the bridge is
 * attached and initialised with env 2. The page then asks to record, stopVoiceRecord is handed to
 * the mic object, the finish payload is checked, and the download URL it names is played. The
 * WebView only records scripts, and await matches them by prefix.
 */
package com.quadatra.voice.lib.login;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lib.commonlib.CommonLib;
import com.lorradex.world.MainActivity;
import com.quadatra.stubs.StubServerConfig;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.SpokenMic;
import com.quadatra.voice.lib.StandIns;
import com.quadatra.voice.lib.config.ConfigManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page's record and play jobs: WebViewBridge -> QuadaTraLib's VoiceFileManager -> the stand-in
 * FileServer (upload and pocketsphinx), with a voiced tone as the microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeRecordTest {
    /**
     * Scripts are added from whatever thread evaluates them while await iterates; a copy-on-write
     * list iterates a snapshot without ConcurrentModificationException.
     */
    private final List<String> scripts = new CopyOnWriteArrayList<>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordRecogniseAndPlayByUrl() throws Exception {
        int port = StandIns.startFileServer(folder.newFolder("files"));
        SpokenMic mic = new SpokenMic();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CommonLib.getInstance().setContext(activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConfigManager.getInstance().setDelegate(new StubServerConfig());
        // Overriding evaluateJavascript records each call instead of running it, so the bridge's
        // callbacks become strings to match.
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };
        WebViewBridge bridge = new WebViewBridge();
        bridge.attach(page, QuadaTraLib.getInstance());
        bridge.init("app1", "{\"env\":2}");

        // mode 3 records, then the file service keeps the file and recognises it
        bridge.startVoiceRecord("{\"mode\":3,\"language\":1,\"ext1\":\"e1\"}");
        await("javascript:onRecordStart()");
        mic.stopAfterSpeaking(bridge::stopVoiceRecord);
        String finish = await("javascript:(onRecordFinish)('");
        // ext1 is echoed back from the record parameters, right after the 1.5 s duration.
        assertTrue(finish, finish.matches(".*\"filePath\":\"[^\"]+\\.amr\",\"duration\":1\\.5,\"ext1\":\"e1\",.*"));
        assertTrue(finish, finish.contains("\"text\":\""));
        // Captures the download URL on the file server's port so the same file can be played back.
        Matcher url = Pattern.compile("\"url\":\"(http://127\\.0\\.0\\.1:" + port + "/download/[^\"]+\\.amr)\"").matcher(finish);
        assertTrue(finish, url.find());

        // the page plays the uploaded file back from its url: start, then a stop with no error
        bridge.startPlayVoiceByUrl(url.group(1));
        await("javascript:onPlayStart()");
        await("javascript:onPlayStop()");
    }

    /** Idles the main looper until the page gets a script starting with prefix; answers the script. */
    private String await(String prefix) throws InterruptedException {
        // Polls every 20 ms for at most 20 s, scanning every script from the first one each time,
        // so a match recorded earlier still counts.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : scripts) {
                if (script.startsWith(prefix)) {
                    return script;
                }
            }
        }
        // fail throws, so the return below is never reached.
        fail("no " + prefix + " in " + scripts);
        return null;
    }
}
