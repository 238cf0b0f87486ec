package com.quadatra.voice.lib.widget;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quadatra.voice.lib.model.WebviewParam;
import com.lib.commonlib.utils.MLog;

/**
 * Holds the WebView that shows the chart and browser pages: either one handed in, or one made for
 * an Activity. setup configures it, destroy releases it; the view stays reachable through
 * getWebView after destroy, so callers can still take it off the window.
 */
public class ChartWebPanel {

    private WebView webView;

    public ChartWebPanel(WebView webView) {
        this.webView = webView;
    }

    public ChartWebPanel(Activity activity) {
        this(new WebView(activity));
    }

    /**
     * The pages run JavaScript and keep data in DOM storage. The param carries only the SDK
     * version, which the settings do not depend on; the callers pass null.
     */
    public void setup(WebviewParam param) {
        MLog.d("setup webview, version : " + (param == null ? "default" : String.valueOf(param.getVersion())));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
    }

    public WebView getWebView() {
        return webView;
    }

    public void destroy() {
        MLog.d("destroy webview");
        webView.stopLoading();
        webView.destroy();
    }
}
