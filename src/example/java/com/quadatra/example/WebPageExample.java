package com.quadatra.example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lib.commonlib.CommonLib;
import com.lorradex.world.MainActivity;
import com.quadatra.stubs.StubServerConfig;
import com.quadatra.udprealtime.u3d.api.ChatManageUnity3dExtension;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.browser.RobotChartController;
import com.quadatra.voice.lib.config.ConfigManager;
import com.quadatra.voice.lib.login.WebViewBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The page start: does what a web page does with the SDK. Lines name the JavascriptInterface
 * methods of WebViewBridge (`init app1 {"env":2}`, `sendMessage 1 {...}`, ...), `Page.chart`
 * (RobotChartController.showRobotChart) and then those of the chart's bridge (`Chart.jumpTo {...}`,
 * `Chart.getNetStatus`, ...), `Page.back` (the back key on the front window), or the game's Unity
 * entry (`Unity.ChatSDKInit 2 app1 1 Game`, ...), as a game hosting the page calls it. It prints every
 * URL the WebViews load, every evaluateJavascript string and every activity started.
 * Run: mvn -q -Pexample test -Dexample=WebPageExample -Dmic=voice.wav
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Devices.PacedAudioTrack.class, Devices.RawMediaExtractor.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPageExample {
    private final Map<WebView, String[]> seen = new IdentityHashMap<>();
    private Activity activity;
    private WebView page;
    private final LineHost host = new LineHost();

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CommonLib.getInstance().setContext(activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConfigManager.getInstance().setDelegate(new StubServerConfig());
        Devices.feedMicrophone(System.getProperty("mic"));
        Devices.recordSpeaker(System.getProperty("speaker"));
        // Every string the bridge evaluates, also several within one turn of the looper.
        page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                System.out.println("evaluateJavascript " + script);
                super.evaluateJavascript(script, resultCallback);
            }
        };
        activity.setContentView(page);
        WebViewBridge bridge = new WebViewBridge();
        bridge.attach(page, QuadaTraLib.getInstance());
        try {
            host.add("Bridge", bridge).add("Page", this).add("Unity", ChatManageUnity3dExtension.Instance())
                    .onIdle(this::report).run();
        } finally {
            Devices.close();
        }
    }

    /** Opens the robot chart, then lets lines call its JavaScript bridge as `Chart.method`. */
    public void chart() {
        RobotChartController controller = new RobotChartController();
        controller.showRobotChart(activity, QuadaTraLib.getInstance());
        for (WebView view : webViews()) {
            Object chartBridge = shadowOf(view).getJavascriptInterface("voiceLibRobotChartV1");
            if (chartBridge != null) {
                host.add("Chart", chartBridge);
            }
        }
    }

    /**
     * The back key on the front window: to its WebView's key listener, as the device's WebView
     * hands it on (Robolectric's does not), else to the window.
     */
    public void back() {
        List<View> roots = roots();
        View front = roots.get(roots.size() - 1);
        List<WebView> views = new ArrayList<>();
        collect(front, views);
        View target = views.isEmpty() ? front : views.get(0);
        View.OnKeyListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(target, "mListenerInfo"), "mOnKeyListener");
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (listener == null || !listener.onKey(target, event.getKeyCode(), event)) {
                front.dispatchKeyEvent(event);
            }
        }
    }

    private void report() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("startActivity " + started.toUri(0));
        }
        for (WebView view : webViews()) {
            ShadowWebView shadow = shadowOf(view);
            String[] last = seen.computeIfAbsent(view, v -> new String[2]);
            if (shadow.getLastLoadedUrl() != null && shadow.getLastLoadedUrl() != last[0]) {
                last[0] = shadow.getLastLoadedUrl();
                System.out.println("load " + last[0]);
            }
            if (view != page && shadow.getLastEvaluatedJavascript() != null
                    && shadow.getLastEvaluatedJavascript() != last[1]) {
                last[1] = shadow.getLastEvaluatedJavascript();
                System.out.println("evaluateJavascript " + last[1]);
            }
        }
    }

    private List<WebView> webViews() {
        List<WebView> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, found);
        }
        return found;
    }

    private static void collect(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<View> roots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
