/*
 * Exposes methods the chart page calls from JavaScript and sends recording events back to it.
 * WebView runs these methods on a background thread, so jumpTo and quitRobotChartUi post their
 * controller work to the main-thread handler. The network queries return directly, and the
 * recording calls go straight to QuadaTraLib's voice file service. RecordCallback events reach the
 * page through callJs as calls to onRecordStart, onRecordFinish or onRecordError. configure must
 * have run first.
 */
package com.quadatra.voice.lib.browser;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.Info;
import com.quadatra.voice.lib.model.JumpParam;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.network.NetworkUtil;

import org.json.JSONObject;

/**
 * 通过JS帮助类注册js接口，触发jsb交互
 * 必须保证mWebview.addJavascriptInterface(object, "voiceLibRobotChartV1");
 */
public class RobotChartJsBridge {

    private WebView webView;
    private QuadaTraLib quadaTraLib;
    private RobotChartController controller;
    /**
     * Bound to the main looper. Only the controller calls are posted through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Must run before the page calls any bridge method. Until then controller and quadaTraLib
     * are null. Only callJs checks webView for null.
     */
    public void configure(WebView webView, QuadaTraLib quadaTraLib, RobotChartController controller) {
        MLog.d("config webview");
        this.webView = webView;
        this.quadaTraLib = quadaTraLib;
        this.controller = controller;
    }

    @JavascriptInterface
    public void jumpTo(String jsonJumpParam) {
        MLog.i("jsonJumpParam : " + jsonJumpParam);
        if (!TextUtils.isEmpty(jsonJumpParam)) {
            // Whatever the parser returns, null included, is handed to handleJump, which checks
            // for null.
            final JumpParam param = DataJsonTranslation.jsonToObject(jsonJumpParam, JumpParam.class);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    controller.handleJump(param);
                }
            });
        } else {
            MLog.i("jsonJumpParam cannot be null");
        }
    }

    @JavascriptInterface
    public void quitRobotChartUi() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MLog.i("robot chart ui quit");
                controller.closeRobotChart();
            }
        });
    }

    @JavascriptInterface
    public String getNetStatus() {
        // Returns the string "true" or "false".
        return String.valueOf(NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext()));
    }

    @JavascriptInterface
    public String currentNetworkStatus() {
        String networkType = NetworkUtil.getNetworkType(CommonLib.getInstance().getContext());
        // Only "4G" and "WIFI" are mapped, with WIFI returned as "WiFi". Every other network type
        // gives an empty string.
        return "4G".equals(networkType) ? "4G" : "WIFI".equals(networkType) ? "WiFi" : "";
    }

    @JavascriptInterface
    public void startVoiceRecord(String jsonRecordParam) {
        MLog.d("jsonRecordParam : " + jsonRecordParam);
        RecordParam param;
        // A null or empty argument records in RECORD_MODE_UPLOAD_DISCERN mode. Otherwise the
        // parsed JSON supplies every setting.
        if (TextUtils.isEmpty(jsonRecordParam)) {
            param = RecordParam.create()
                    .setMode(VoiceConstant.RECORD_MODE_UPLOAD_DISCERN)
                    .builder();
        } else {
            param = DataJsonTranslation.jsonToObject(jsonRecordParam, RecordParam.class);
        }
        quadaTraLib.getVoiceFileService().startVoiceRecord(param, new RecordCallback() {
            @Override
            public void onStart(RecordParam param) {
                notifyRecordStart();
            }

            @Override
            public void onFinish(VoiceFileInfo info) {
                notifyRecordFinish(info);
            }

            // Volume levels are not forwarded to the page.
            @Override
            public void onVolume(int level, float db) {
            }

            @Override
            public void onError(int errorCode, String errorInfo, RecordParam param) {
                notifyRecordError(errorCode, errorInfo);
            }
        });
    }

    @JavascriptInterface
    public void stopVoiceRecord() {
        quadaTraLib.getVoiceFileService().stopVoiceRecord();
    }

    void notifyRecordStart() {
        callJs("onRecordStart", null);
    }

    void notifyRecordFinish(VoiceFileInfo info) {
        String json = DataJsonTranslation.objectToJson(info);
        callJs("onRecordFinish", json);
    }

    void notifyRecordError(int code, String desc) {
        String json = DataJsonTranslation.objectToJson(new Info(code, desc));
        callJs("onRecordError", json);
    }

    /**
     * With no args the page function is called without arguments. With args, the JSON passes
     * through JSONObject.quote, so the page receives one string it must parse itself: for args
     * {"a":1}, (onRecordFinish)("{\"a\":1}") is evaluated. Results of the evaluation are ignored,
     * and a null webView drops the event with a log.
     */
    private void callJs(String method, String args) {
        if (webView != null) {
            if (args == null) {
                webView.evaluateJavascript("javascript:" + method + "()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            } else {
                // 参数作为转义后的JS字符串字面量传入
                webView.evaluateJavascript("javascript:(" + method + ")(" + JSONObject.quote(args) + ")",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {

                            }
                        });
            }
        } else {
            MLog.d("mWebView  null");
        }
    }
}
