/*
 * Drives the robot chart panel in a Robolectric activity and checks what the page's JavaScript
 * bridge can make it do. setUp shows the panel, takes the last window added as the chart WebView,
 * and fetches the bridge registered under the name the page calls. Each test then acts through
 * that bridge, the chart's clients or a simulated BACK key, and reads back windows, started
 * intents and loaded or evaluated scripts. The window count is the main measure of state: one
 * window is only the activity's decor view, two is the chart panel, and three is the chart plus an
 * overlay page.
 */
package com.quadatra.voice.lib.browser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.lib.commonlib.CommonLib;
import com.quadatra.stubs.StubServerConfig;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.SpokenMic;
import com.quadatra.voice.lib.StandIns;
import com.quadatra.voice.lib.common.AppInfo;
import com.quadatra.voice.lib.config.ConfigManager;
import com.quadatra.voice.lib.model.VoiceParam;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

// Native graphics decode a bad bar icon to null as a device does; legacy graphics throw.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RobotChartControllerTest {

    private Activity activity;
    /**
     * JUnit makes a new instance for each test, so every test gets its own controller and its own
     * panel.
     */
    private RobotChartController controller = new RobotChartController();
    private WebView chart;
    private RobotChartJsBridge bridge;

    /**
     * Gives the recording test a fresh directory for the file server's files; it is deleted after
     * each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its decor view is the
        // first window before the panel adds its own.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonLib.getInstance().setContext(activity);
        // The chart URL's appid query echoes this value, which showLoadsChartUrlWithDeviceQuery
        // checks as app1.
        AppInfo.getInstance().setAppId("app1");
        controller.showRobotChart(activity, QuadaTraLib.getInstance());
        // The panel window is the WebView itself, not a container, so this cast holds only while
        // the controller adds the chart view directly.
        chart = (WebView) top();
        // The bridge is looked up by the interface name the page script uses; a renamed interface
        // leaves this null, and every bridge call in the tests then throws.
        bridge = (RobotChartJsBridge) shadowOf(chart).getJavascriptInterface("voiceLibRobotChartV1");
    }

    /**
     * Robolectric's window manager shadow lists added views in order and drops removed ones, so
     * the list size counts the open windows.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    /** The window added last; the activity's own decor view is the first. */
    private View top() {
        List<View> views = windows();
        return views.get(views.size() - 1);
    }

    private WebView openPage(String url) {
        // The URL is pasted into the JSON unescaped, so it must not hold quotes or backslashes;
        // skipType 1 asks for the in-app overlay.
        bridge.jumpTo("{\"url\":\"" + url + "\",\"skipType\":\"1\"}");
        // jumpTo's work is posted to the main thread, so nothing changes until the looper runs it.
        idleMainLooper();
        assertEquals(3, windows().size());
        // In the overlay container, child 0 is the bar and child 1 is the page, which the share
        // test also relies on.
        return (WebView) ((ViewGroup) top()).getChildAt(1);
    }

    /** Robolectric's WebView drops key events, so BACK goes to its key listener as on a device. */
    private static void back(View view) {
        // Reads View.mListenerInfo.mOnKeyListener by reflection; if the view was given no key
        // listener this is null, and the next call throws.
        View.OnKeyListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
        listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void showLoadsChartUrlWithDeviceQuery() {
        String url = shadowOf(chart).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://vop.baidu.com/open/asr?appid=app1&uuid="));
        for (String key : new String[]{"&appversion=", "&ostype=", "&vendor=", "&model=", "&osversion="}) {
            assertTrue(url, url.contains(key));
        }
        assertTrue(chart.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void jumpType1OpensOverlayAndSharesCurrentUrl() {
        WebView page = openPage("http://example.com/a");
        assertEquals("http://example.com/a", shadowOf(page).getLastLoadedUrl());
        ViewGroup bar = (ViewGroup) ((ViewGroup) top()).getChildAt(0);
        // Tag 4 marks the share button; clicking it should start a chooser around an ACTION_SEND
        // holding the page's current URL.
        bar.findViewWithTag("4").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://example.com/a", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void jumpType2StartsStockBrowser() {
        // skipType 2 sends the URL out of the app; the first choice is an explicit intent for the
        // com.android.browser package.
        bridge.jumpTo("{\"url\":\"http://example.com/b\",\"skipType\":\"2\"}");
        idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/b", intent.getDataString());
        assertEquals("com.android.browser", intent.getComponent().getPackageName());
    }

    @Test
    public void jumpType2FallsBackToAnyBrowsableActivity() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any intent
        // that no registered activity resolves, so the stock-browser intent fails and the fallback
        // is reached.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The resolve info matches only an implicit VIEW intent with this URL, the text/html type
        // and the BROWSABLE category, which the asserts below confirm the controller built.
        Intent browsable = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://example.com/b"), "text/html")
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.browser";
        info.activityInfo.name = "other.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browsable, info);
        bridge.jumpTo("{\"url\":\"http://example.com/b\",\"skipType\":\"2\"}");
        idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNull(intent.getComponent());
        assertEquals("text/html", intent.getType());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void jumpType2WithNoBrowserAtAllOpensNothing() {
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.jumpTo("{\"url\":\"http://example.com/b\",\"skipType\":\"2\"}");
        idleMainLooper();
        // Neither the explicit nor the fallback intent resolves, so nothing is recorded, and
        // jumpTo returns without an exception reaching the test.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Shows a full-screen video from web's page; hidden[i] turns true once the page is told it ended. */
    private View fullScreen(WebView web, boolean[] hidden, int i) {
        View video = new View(activity);
        WebChromeClient client = shadowOf(web).getWebChromeClient();
        // The lambda is the page's custom-view callback; the controller must call it when it
        // dismisses the video, which flips hidden[i].
        client.onShowCustomView(video, () -> hidden[i] = true);
        // The video must be added as a window of its own above everything else.
        assertEquals(video, top());
        return video;
    }

    @Test
    public void chartFullScreenVideoEndsOnBackAndOnClose() {
        boolean[] hidden = new boolean[2];
        // BACK on the video dismisses it and ends the first video, leaving the chart on top again.
        back(fullScreen(chart, hidden, 0));
        assertEquals(chart, top());
        fullScreen(chart, hidden, 1);
        // The second video is still showing when the panel quits; quitting must end it too and
        // leave only the decor view.
        bridge.quitRobotChartUi();
        idleMainLooper();
        assertEquals(1, windows().size());
        assertArrayEquals(new boolean[]{true, true}, hidden);
    }

    @Test
    public void pageFullScreenVideoEndsOnBackAndOnClose() {
        boolean[] hidden = new boolean[2];
        WebView page = openPage("http://example.com/a");
        back(fullScreen(page, hidden, 0));
        // After BACK dismisses the video, the overlay stays open with the page still as its child
        // 1.
        assertEquals(page, ((ViewGroup) top()).getChildAt(1));
        fullScreen(page, hidden, 1);
        bridge.quitRobotChartUi();
        idleMainLooper();
        assertEquals(1, windows().size());
        assertArrayEquals(new boolean[]{true, true}, hidden);
    }

    @Test
    public void linksOffTheChartOriginOpenInOverlay() {
        // A same-origin link stays in the chart: the chart loads the URL itself and no window is
        // added.
        navigate("http://vop.baidu.com/open/next");
        assertEquals("http://vop.baidu.com/open/next", shadowOf(chart).getLastLoadedUrl());
        assertEquals(chart, top());
        // A link to another origin opens the overlay, and the URL loads there instead of in the
        // chart.
        navigate("http://example.com/c");
        assertEquals("http://example.com/c", shadowOf((WebView) ((ViewGroup) top()).getChildAt(1)).getLastLoadedUrl());
    }

    private void navigate(String url) {
        // Every method of the proxy answers with the parsed Uri, which is enough while the client
        // reads only getUrl; a call to a method with another return type would throw
        // ClassCastException.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
        assertTrue(shadowOf(chart).getWebViewClient().shouldOverrideUrlLoading(chart, request));
    }

    @Test
    public void backClosesOverlayThenPanel() {
        // The first BACK goes to the overlay page and closes only the overlay; the second, on the
        // chart, closes the panel and destroys its WebView.
        back(openPage("http://example.com/a"));
        assertEquals(chart, top());
        back(chart);
        assertEquals(1, windows().size());
        assertTrue(shadowOf(chart).wasDestroyCalled());
    }

    @Test
    public void quitClosesOverlayAndPanel() {
        openPage("http://example.com/a");
        // Quit from the overlay state removes both windows in one step.
        bridge.quitRobotChartUi();
        idleMainLooper();
        assertEquals(1, windows().size());
        assertTrue(shadowOf(chart).wasDestroyCalled());
    }

    @Test
    public void recordWithoutParamIsRecognised() throws Exception {
        // The file server's port is returned so the result URL can be checked against it.
        int port = StandIns.startFileServer(folder.newFolder("files"));
        ConfigManager.getInstance().setDelegate(new StubServerConfig());
        QuadaTraLib.getInstance().init(activity, "app1", VoiceParam.create().setEnv(2).builder());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SpokenMic mic = new SpokenMic();

        // no param: mode 3 (AMR-WB under protocol v2), the file service keeps the file and recognises it
        bridge.startVoiceRecord("");
        awaitScript("javascript:onRecordStart()");
        mic.stopAfterSpeaking(bridge::stopVoiceRecord);
        String script = awaitScript("javascript:(onRecordFinish)(\"");
        // the page gets one JS string literal holding the JSON
        String json = new JSONArray("[" + script.substring(script.indexOf(")(") + 2, script.length() - 1) + "]").getString(0);
        // filePath must end in .amr and be followed directly by a duration of 1.5, with a text
        // field later in the object.
        assertTrue(json, json.matches(".*\"filePath\":\"[^\"]+\\.amr\",\"duration\":1\\.5,.*\"text\":\".*"));
        assertTrue(json, json.contains("\"url\":\"http://127.0.0.1:" + port + "/download/"));
    }

    /** Idles the main looper until the chart's last evaluated script starts with prefix (20 s at most). */
    private String awaitScript(String prefix) throws InterruptedException {
        // Polls every 20 ms for at most 20 s but checks only the last evaluated script, so a match
        // replaced by another script between two polls is missed.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idleMainLooper();
            String script = shadowOf(chart).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                return script;
            }
        }
        throw new AssertionError("no " + prefix + ", last " + shadowOf(chart).getLastEvaluatedJavascript());
    }

    @Test
    public void netStatusFollowsConnectivity() {
        assertEquals("true", bridge.getNetStatus());
        // With no active network the bridge answers the string false; its answers are text, not
        // booleans.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("false", bridge.getNetStatus());
    }
}
