/*
 * Shows a chart page in a WebView panel that ScreenHelper adds to the activity's window, and
 * handles what the page asks for. showRobotChart builds the panel once, registers
 * RobotChartJsBridge under the JS name voiceLibRobotChartV1, sets up BACK handling and both
 * clients, then loads a URL built from the configured ASR address plus app and device query
 * parameters. Links with the same scheme, host and port stay in the panel. Other links, and bridge
 * jumps of skip type "1", open in one reused SimpleBrowser, while skip type "2" launches an
 * external browser activity. closeRobotChart tears all of this down so that a later showRobotChart
 * starts fresh.
 */
package com.quadatra.voice.lib.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.common.AppInfo;
import com.quadatra.voice.lib.config.ConfigManager;
import com.quadatra.voice.lib.widget.ChartWebPanel;
import com.quadatra.voice.lib.widget.ScreenHelper;
import com.quadatra.voice.lib.model.JumpParam;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.VersionTools;
import com.lib.commonlib.utils.network.TelephonyUtil;
import com.lib.commonlib.uuid.UUIDGenerator;

/**
 * 机器人图表UI类
 */
public class RobotChartController {

    /**
     * Set by showRobotChart and cleared by closeRobotChart. showPage passes it to SimpleBrowser
     * unchecked, while handleJump skips the external launch when it is null.
     */
    private Activity activity;
    /**
     * Created lazily by showPage and reused for later URLs until dismissPage quits and nulls it.
     */
    private SimpleBrowser pageDialog;

    /**
     * The full-screen view WebView passed to onShowCustomView. Non-null means one is on screen, so
     * a second request is refused.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Adds and removes views on the window. It is created on the first show and nulled on close.
     */
    private ScreenHelper screenHelper;
    /**
     * Non-null means the chart is showing. While it is set, showRobotChart builds nothing.
     */
    private ChartWebPanel chartPanel;

    /**
     * Kept across shows, so each new panel re-points it at its own WebView through configure.
     */
    private RobotChartJsBridge jsBridge = new RobotChartJsBridge();
    private RobotChartChromeClient chromeClient = new RobotChartChromeClient();

    public void showRobotChart(Activity activity, QuadaTraLib lib) {
        this.activity = activity;
        // A repeat call while the panel exists only updates activity. The page is neither rebuilt
        // nor reloaded.
        if (chartPanel == null) {
            MLog.i("intoRobotChar");
            chartPanel = new ChartWebPanel(activity);
            chartPanel.setup(null);
            // Registered before loadUrl so the page's scripts can reach the bridge from their
            // first run.
            chartPanel.getWebView().addJavascriptInterface(jsBridge, "voiceLibRobotChartV1");

            jsBridge.configure(chartPanel.getWebView(), lib, RobotChartController.this);
            if (screenHelper == null) {
                screenHelper = new ScreenHelper();
            }
            screenHelper.attach(activity);
            screenHelper.addView(chartPanel.getWebView(), null);
            // BACK closes the whole chart rather than stepping back through WebView history. Other
            // keys return false and get default handling.
            chartPanel.getWebView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            MLog.i("webview on key back");
                            closeRobotChart();
                            handled = true;
                            break;
                    }
                    return handled;
                }
            });
            // 设置setWebChromeClient对象
            chartPanel.getWebView().setWebChromeClient(chromeClient);
            chartPanel.getWebView().setWebViewClient(new RobotChartWebViewClient());
            // Loading starts only after the bridge, key listener and both clients are in place, so
            // the first page load already goes through RobotChartWebViewClient.
            chartPanel.getWebView().loadUrl(buildChartUrl());
        }
    }

    private String buildChartUrl() {
        StringBuilder builder = new StringBuilder(ConfigManager.getInstance().getAsrUrl());
        builder.append("?").append("appid=").append(AppInfo.getInstance().getAppId());
        // uuid
        builder.append("&uuid=").append(UUIDGenerator.getUUID(CommonLib.getInstance().getContext()));
        // 获得版本
        builder.append("&appversion=").append(VersionTools.getAppVersion(CommonLib.getInstance().getContext()));
        // 获得操作系统类型
        builder.append("&ostype=").append(TelephonyUtil.getOsType());
        // 获得厂商信息
        builder.append("&vendor=").append(TelephonyUtil.getManufacturer());
        // 获得机型信息
        builder.append("&model=").append(TelephonyUtil.getTelephonyModel());
        // 获得系统版本
        builder.append("&osversion=").append(TelephonyUtil.getSystemVersionName());
        MLog.i("url : " + builder.toString());
        return builder.toString();
    }

    /**
     * Can be called repeatedly. Dismissing the page first means no SimpleBrowser outlives the
     * panel, and a full-screen view still shown is ended first. Nulling screenHelper forces the
     * next showRobotChart to create and attach a new one.
     */
    public void closeRobotChart() {
        dismissPage();
        if (chartPanel != null) {
            MLog.i("quitRobotChartUi");
            chromeClient.onHideCustomView();
            chartPanel.destroy();
            screenHelper.removeView(chartPanel.getWebView());
            chartPanel = null;
            screenHelper = null;
        }
        activity = null;
    }

    /**
     * Reuses a single SimpleBrowser, so a second call loads the new URL into the existing one
     * instead of opening another. Needs activity to be set, that is, a call between showRobotChart
     * and closeRobotChart.
     */
    public void showPage(String url) {
        if (pageDialog == null) {
            pageDialog = new SimpleBrowser(activity);
        }
        pageDialog.loadUrl2(url);
    }

    /**
     * Reached on the main thread through the bridge's handler. A null param or an empty URL only
     * logs, and skip types other than "1" and "2" do nothing.
     */
    public void handleJump(JumpParam jumpParam) {
        if (jumpParam != null && !TextUtils.isEmpty(jumpParam.getUrl())) {
            if ("1".equals(jumpParam.getSkipType())) {
                showPage(jumpParam.getUrl());
            } else if ("2".equals(jumpParam.getSkipType())) {
                Uri uri = Uri.parse(jumpParam.getUrl());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                // Targets the stock browser by class name. If it is not installed, the catch falls
                // back to any activity that can handle a browsable text/html VIEW intent; with
                // neither, nothing opens.
                intent.setClassName("com.android.browser",
                        "com.android.browser.BrowserActivity");
                // After closeRobotChart, activity is null and type "2" jumps are dropped silently.
                if (null != activity) {
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        MLog.e("ActivityNotFoundException e", e);
                        Intent intent2 = new Intent();
                        intent2.setAction(Intent.ACTION_VIEW);
                        // 再次调用，看有没有第三方的浏览器可以支持
                        intent2.setDataAndType(uri, "text/html");
                        intent2.addCategory(Intent.CATEGORY_BROWSABLE);
                        try {
                            activity.startActivity(intent2);
                        } catch (ActivityNotFoundException e2) {
                            MLog.e("ActivityNotFoundException e2", e2);
                        }
                    }
                }
            }
        } else {
            MLog.i("jumpParam is empty");
        }
    }

    private boolean isChartOrigin(Uri uri) {
        Uri base = Uri.parse(ConfigManager.getInstance().getAsrUrl());
        return uri != null && base.getScheme() != null && base.getHost() != null
                && base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort();
    }

    /**
     * Safe to call with no page open. Nulling the field lets the next showPage create a new
     * SimpleBrowser.
     */
    public void dismissPage() {
        if (pageDialog != null) {
            pageDialog.quit();
            pageDialog = null;
        }
    }

    /**
     * Moves the page's full-screen view into its own landscape window over the hidden chart
     * WebView, and restores the WebView when that view is hidden.
     */
    private class RobotChartChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            MLog.i("onShowCustomView");
            super.onShowCustomView(view, callback);
            // Only one custom view at a time. A request while one is shown is answered at once
            // with onCustomViewHidden, so WebView treats it as closed.
            if (null == customView) {
                // INVISIBLE keeps the WebView's layout in place while the custom view covers it.
                chartPanel.getWebView().setVisibility(View.INVISIBLE);
                WindowManager.LayoutParams params = screenHelper.createLayoutParams();
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                screenHelper.addView(view, params);
                view.setBackgroundColor(Color.BLACK);
                customView = view;
                customViewCallback = callback;

                // This listener is on the custom view, so BACK here only leaves full screen and
                // the chart stays open.
                view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                MLog.i("onShowCustomView view on key back");
                                onHideCustomView();
                                handled = true;
                                break;
                        }
                        return handled;
                    }
                });
            } else {
                MLog.i("onShowCustomView  onCustomViewHidden");
                callback.onCustomViewHidden();
            }
        }

        @Override
        public void onHideCustomView() {
            MLog.i("onHideCustomView");
            // The guard makes extra hide calls (the BACK listener and WebView itself) no-ops. The
            // page is told through its callback, and super is called, only when a view was
            // actually removed.
            if (null != customView) {
                MLog.i("onHideCustomView  removeView");
                customView.setVisibility(View.GONE);
                screenHelper.removeView(customView);
                customView = null;
                chartPanel.getWebView().setVisibility(View.VISIBLE);
                customViewCallback.onCustomViewHidden();
                super.onHideCustomView();
            }
        }
    }

    /**
     * Keeps navigation inside the panel only for the chart's own origin. Load errors are logged
     * and SSL errors cancel the load.
     */
    private class RobotChartWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            MLog.i("shouldOverrideUrlLoading");
            String url;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MLog.i("shouldOverrideUrlLoading 1 : " + request.getUrl().toString());
                url = request.getUrl().toString();
            } else {
                MLog.i("shouldOverrideUrlLoading 2 : " + request.toString());
                url = request.toString();
            }
            // Same-origin links reload in the panel. Any other URL opens in the SimpleBrowser
            // while the panel stays on its current page. Returning true in both cases means
            // WebView never follows the link itself.
            if (isChartOrigin(Uri.parse(url))) {
                view.loadUrl(url);
            } else {
                showPage(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MLog.i("onReceivedError : " + error.getDescription());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            MLog.i("onReceivedSslError : " + error.getPrimaryError());
            // 证书错误时不继续加载
            handler.cancel();
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            MLog.i("onPageFinished : " + url);
        }
    }
}
