/*
 * Shows a web page in an overlay attached to the activity's window through a ScreenHelper. The
 * overlay holds a WebView, wrapped by ChartWebPanel, placed above a black bottom bar of five icon
 * buttons. loadUrl2 builds and attaches the overlay only when none exists, and destroyBrowser
 * tears it down and nulls the shared fields so a later loadUrl2 can rebuild it. Toolbar clicks are
 * routed by each icon's string tag to back, forward, reload, share or close. When the page asks to
 * show a custom view through WebChromeClient, that view goes into its own landscape window while
 * the WebView is hidden, and it is removed on back or on destroy.
 */
package com.quadatra.voice.lib.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quadatra.voice.lib.widget.ChartWebPanel;
import com.quadatra.voice.lib.widget.ScreenHelper;
import com.lib.commonlib.utils.BitmapUtils;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.WindowUtils;

/**
 * Serves as both the click listener for the toolbar icons and the key listener for the WebView,
 * and drives at most one overlay at a time.
 */
public class SimpleBrowser implements View.OnClickListener,View.OnKeyListener {

    /**
     * Set on every loadUrl2 call, including calls that load nothing because an overlay already
     * exists.
     */
    private String url;
    /**
     * Root of the overlay and the view handed to windowAttacher, so the same reference must be
     * passed to removeView; null while no overlay exists.
     */
    private ViewGroup container;
    /**
     * A non-null value means an overlay is live; loadUrl2 and destroyBrowser both use it as their
     * gate.
     */
    private ChartWebPanel browserView;

    /**
     * Created anew for each overlay in loadUrl2 and cleared with it, so it is non-null exactly
     * when browserView is.
     */
    private ScreenHelper windowAttacher;
    /**
     * One instance for the life of this object, reused across overlays; its showing state is held
     * in customView and customViewCallback below.
     */
    private FullscreenChromeClient chromeClient = new FullscreenChromeClient();

    /**
     * Context for every view built and for starting the share chooser; quit clears it, so loadUrl2
     * and share must run before quit.
     */
    private Activity activity;

    public SimpleBrowser(Activity activity) {
        this.activity = activity;
    }

    /**
     * When an overlay already exists, only the url field changes: calling loadUrl2("a") then
     * loadUrl2("b") leaves page a on screen with url set to "b".
     */
    public void loadUrl2(String url) {
        this.url = url;
        if (null == browserView) {
            MLog.i("intoBrowser  url : " + url);

            // Must run first, because it creates both container and browserView, which the next
            // steps use.
            buildLayout();

            windowAttacher = new ScreenHelper();
            windowAttacher.attach(activity);
            // Null layout params leave the window parameters to ScreenHelper; the page load starts
            // only after the container is in the window.
            windowAttacher.addView(container, null);
            browserView.getWebView().loadUrl(url);
        }
    }

    /**
     * Tears down any overlay before dropping the activity, since destroyBrowser still needs a live
     * window through windowAttacher.
     */
    public void quit() {
        MLog.i("quitBrowser");
        destroyBrowser();
        this.activity = null;
    }

    private void buildLayout() {

        container = new RelativeLayout(activity);
        container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final WebView webview = new WebView(activity);
        // A generated id is set here, though only the bar's id is used in the layout rules below.
        webview.setId(View.generateViewId());
        webview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        browserView = new ChartWebPanel(webview);
        browserView.setup(null);

        // The back key on the WebView closes the whole overlay through onKey; stepping back
        // through history is done only by the toolbar's back icon.
        webview.setOnKeyListener(this);

        // Every link navigation is loaded in this same WebView by calling loadUrl and returning
        // true, so no outside app is opened.
        browserView.getWebView().setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                MLog.i("shouldOverrideUrlLoading");
                // On API 21 and up the target comes from request.getUrl(); otherwise the request's
                // toString() is passed to loadUrl.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MLog.i("shouldOverrideUrlLoading 1 : " + request.getUrl().toString());
                    view.loadUrl(request.getUrl().toString());
                } else {
                    MLog.i("shouldOverrideUrlLoading 2 : " + request.toString());
                    view.loadUrl(request.toString());
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // WebResourceError.getDescription exists only from API 23, so the log is skipped
                // on older devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MLog.i("onReceivedError : " + error.getDescription());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                MLog.i("onReceivedSslError : " + error.getPrimaryError());
                // Pages with certificate errors are never loaded
                handler.cancel();
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                MLog.i("onPageFinished : " + url);
            }
        });

        // Handles pages that ask to show a custom view; see FullscreenChromeClient.
        browserView.getWebView().setWebChromeClient(chromeClient);

        LinearLayout bar = new LinearLayout(activity.getApplicationContext());

        bar.setId(View.generateViewId());
        // These params are replaced when the bar is added with barParam, which uses the same
        // 41.3dp height.
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.dip2px(activity, 41.3f)));
        bar.setBackgroundColor(Color.BLACK);
        bar.setOrientation(LinearLayout.HORIZONTAL);

        ImageView leftImage = new ImageView(activity.getApplicationContext());
        // Tags "1" to "5" are parsed back to numbers in onClick: 1 back, 2 forward, 3 reload, 4
        // share, 5 close.
        leftImage.setTag(1 + "");
        leftImage.setId(View.generateViewId());
        String leftImageSource = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAcCAYAAABoMT8aAAAABHNCSVQICAgIfAhkiAAAAQhJREFU\n" +
                "OI2d1KFLg1EUhvGzr2ysLXxJyxZncH1gNIpgtDiWVsSkf4BJo1gsRstAxCA2BZEV0wwrKxODyLAo\n" +
                "DA0+C7vi65LnvOmW3wM33Fuw4IBLM6tGYAm4I82Lc2DA7/Y9uAa8Ct724GXgXfCWB68Cn4LXPHhT\n" +
                "4ARoenBH8Buw5MG7godAzYOPBD8AZQ8+E3wNZB58IfjcAyvAveDjf+MU6CX4BbRd2MwyM1tI528z\n" +
                "G3kDBtSBJ7nCTiRSAR4lchiJZMCtRE7dkRS6kkg3GjmRyA1QjEQOJNIH8khkTyLPwGIkos96DDQi\n" +
                "kXX+biUSac5FNiKRBvAhkVYkUgVGPwV3IEVyZr/VyxSnpswVQff5BgAAAABJRU5ErkJggg==";
        // The encoded string is turned into the icon bitmap by BitmapUtils.convertStringToIcon.
        leftImage.setImageBitmap(BitmapUtils.convertStringToIcon(leftImageSource));
        LinearLayout.LayoutParams leftParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WindowUtils.dip2px(activity, 18.6f));
        // With weight 1 on each of the five icons, the bar's spare width is split evenly among
        // them; each is centred vertically in the 41.3dp bar.
        leftParam.weight = 1;
        leftParam.gravity = Gravity.CENTER_VERTICAL;
        leftImage.setLayoutParams(leftParam);
        bar.addView(leftImage);
        leftImage.setOnClickListener(this);

        ImageView arrowsImage = new ImageView(activity.getApplicationContext());
        arrowsImage.setTag(2 + "");
        arrowsImage.setId(View.generateViewId());
        String arrowsImageSource = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAcCAYAAABoMT8aAAAABHNCSVQICAgIfAhkiAAAAQNJREFU\n" +
                "OI2d0zFLwlEUhvGzr2ysLXxJyxZncH1gNIpgtDiWVsSkf4BJo1gsRstAxCA2BZEV0wwrKxODyLAo\n" +
                "DA0+C7vi65LnvOmW3wM33Fuw4IBLM6tGYAm4I82Lc2DA7/Y9uAa8Ct724GXgXfCWB68Cn4LXPHhT\n" +
                "4ARoenBH8Buw5MG7godAzYOPBD8AZQ8+E3wNZB58IfjcAyvAveDjf+MU6CX4BbRd2MwyM1tI528z\n" +
                "G3kDBtSBJ7nCTiRSAR4lchiJZMCtRE7dkRS6kkg3GjmRyA1QjEQOJNIH8khkTyLPwGIkos96DDQi\n" +
                "kXX+biUSac5FNiKRBvAhkVYkUgVGPwV3IEVyZr/VyxSnpswVQff5BgAAAABJRU5ErkJggg==";
        arrowsImage.setImageBitmap(BitmapUtils.convertStringToIcon(arrowsImageSource));
        LinearLayout.LayoutParams arrowsParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WindowUtils.dip2px(activity, 18.6f));
        arrowsParam.weight = 1;
        arrowsParam.gravity = Gravity.CENTER_VERTICAL;
        arrowsImage.setLayoutParams(arrowsParam);
        bar.addView(arrowsImage);
        arrowsImage.setOnClickListener(this);

        ImageView circleImage = new ImageView(activity.getApplicationContext());
        circleImage.setTag(3 + "");
        circleImage.setId(View.generateViewId());
        String circleImageSource = "iVBORw0KGgoAAAANSUhEUgAAABsAAAAeCAYAAADdGWXmAAAABHNCSVQICAgIfAhkiAAAAgtJREFU\n" +
                "SIm9ljFrFFEUhc/bKMQ1iEo2JNhYCDEW2U7UJo1NEEERFBErRVAQDYFA0hksLMQfIAgRxNZgIQii\n" +
                "ElFUBLEQI2ggCgHJapEljZJ8FrkPLuvMZic744HlzZx77/neg92ZlTIIeAC8A7qyzG1IwCJr+gJs\n" +
                "/x/AJwacBbqzzG5qETAgaUhSr6Q/ZvdLeg+cCiG8yrTjFMg5YIbmutUu5ADwtiH0KTDa4N8Ggps7\n" +
                "DYxmAY24sAW7r1jtoHkANxNmV632EtixHmjMgaaAckM96kbK/GGgZj1zpP1EgGMubCyhHoCLwNV1\n" +
                "NtwDzFvOm6SGLgeabBbWioBeYMXyrjUW71vhdbsgl3nEHWB3NPc4c29eMMt+Zrl3ojFuxos8QZZ9\n" +
                "yLKXgM0CPphxIm+YAb9a/nBJ0qD5M0XAJD22tVqyi2VJtYJgC7b2RdhiCIGCYHVbt0ZYOa0zB0UG\n" +
                "8aICdBYEq9haK0lakhQkDRQEq9o6L+CefTWv500BysBvy98n4Kjd/CoANmHZH6PRAfxMe9q3CVu2\n" +
                "3LPePO6ej7tyAk1b3uekYvzXNAdsaxM07jY/mNTQAXyzhlmgf4OgSQe60Kyxz04WNZIBMgQ8d7NX\n" +
                "WhnaAjx0Q5+Ay8B+oMf17QSqwBngkeuvAydb3WQMuwT84F/V7ZOku35DWYGdwHk76feE8Bprb+MJ\n" +
                "4qu/if4C2bkInc54PFgAAAAASUVORK5CYII=";
        circleImage.setImageBitmap(BitmapUtils.convertStringToIcon(circleImageSource));
        // The reload and share icons are 20dp tall, while the other three are 18.6dp.
        LinearLayout.LayoutParams circleParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WindowUtils.dip2px(activity, 20.0f));
        circleParam.weight = 1;
        circleParam.gravity = Gravity.CENTER_VERTICAL;
        circleImage.setLayoutParams(circleParam);
        bar.addView(circleImage);
        circleImage.setOnClickListener(this);

        ImageView shareImage = new ImageView(activity.getApplicationContext());
        shareImage.setTag(4 + "");
        shareImage.setId(View.generateViewId());
        String shareImageSource = "iVBORw0KGgoAAAANSUhEUgAAABwAAAAeCAYAAAA/xX6fAAAABHNCSVQICAgIfAhkiAAAAoRJREFU\n" +
                "SImtlktIVUEcxr+5amGKJGkLNwlBqKiZQgSSEC56uQgutAipMAhcaG2CoKBtkBAoUkGtokW0apFQ\n" +
                "RNGiJ1ZEBJlUPspSCgqx0shfizOHhuGca3jnv5nH/7vfb15n5hoFDGCDpEOSmiSVS5qWNCzpgjHm\n" +
                "c0iWgH2kxyzQLkkmEKxN0j3bXJDUL2lCUr2kw460LgRPwJidyThQ7eVagJ82/yQEbJuzdK0pmgOx\n" +
                "IASw13qlHgqgNAZm8iZKU7YszKEpiCshgDFoDbA9RdOZNwWoAAaBOWcPZ4AGT9cO/LH5u8ZLFknq\n" +
                "kFQtaVHSpKQbxph5T9ct6bSkspTxXJL0XtImSVnbtyCpxjXpBD4kfLRTwF6ryQJvvPwwsBloBqaT\n" +
                "v3teA3UurNsTPAIee33PvfY00OvNvBQ4AVwDbgNXgSP+XqxzTEaJbo04twV4ljDiAaA8ZTlzB3DG\n" +
                "mvwC1ibkVwHfrOYF0LIskI2MpGZb7zfGzPgCY8wPSX22OWqMeZovsMjWX+XQjdiyNh9YDPxu69kc\n" +
                "ug5bjucLFNDjHIadCflWJ98VArgS+OqYngLqgQbguHc6HwA7/sOzCqgBKtME64HJhOOfFjeBpgSf\n" +
                "LuA+sGh188AQsCsJWgacJ7pZ4vgEnAMagb4E8CBQbH8/sMQgT6bNtoBoSRuBQi+3EbjuGY0Bl532\n" +
                "QzvTNqK38q2T273UdqQNag8wkjCLOwnaYqIbDGD5pxzIAEeBd9bsN1CVot0aj2jZQMfsoPWayKEp\n" +
                "iYEhXvzYY3UOTUkAThRArbOHPSmas8GW1BoOOdD9Xu6Yk7sYClgBfHSMvxC98rNO30tgRRCghVYC\n" +
                "t/j3LzuOOeAK9oL4CwBo6sWbYuAzAAAAAElFTkSuQmCC";
        shareImage.setImageBitmap(BitmapUtils.convertStringToIcon(shareImageSource));
        LinearLayout.LayoutParams shareParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WindowUtils.dip2px(activity, 20.0f));
        shareParam.weight = 1;
        shareParam.gravity = Gravity.CENTER_VERTICAL;
        shareImage.setLayoutParams(shareParam);
        bar.addView(shareImage);
        shareImage.setOnClickListener(this);

        ImageView closeImage = new ImageView(activity.getApplicationContext());
        closeImage.setTag(5 + "");
        closeImage.setId(View.generateViewId());
        String closeImageSource = "iVBORw0KGgoAAAANSUhEUgAAABwAAAAcCAYAAAByDd+UAAAABHNCSVQICAgIfAhkiAAAAUtJREFU\n" +
                "SIm1lrFOQjEUhhtWfT7ewVGiMOhgSIAQGZjUxEljiImQaIKJkJg4+BSOMDi6sX4sij+F25zb9na7\n" +
                "7Tn/l/bvPT0OqAMLoOkqHMAFcO2APv+jURFsw3DAAfAi0FZmWFe073VhKgu9TLAr0RztC5hJQDsj\n" +
                "7CkU+JHqqXeMU0uCelrq9nqw3WMMJKqnZ8acyyhYATToqefZY2mYCM1F6LwgZigxk2iYCL6L4Km3\n" +
                "pp49J8NEWI/36Heuk+SZAfoqgLcsnhmgN2yPQZn8WgRz6X1/RWjYBjCQnX0XXaRcsJ4AboFDYCJz\n" +
                "xzlh+p+NvDUtg0kF/08w/MS4ndvbTYFpbQxWfeAzyVO2K8jYmKM7tT9txD4xLuJps3hm0LC1K1jb\n" +
                "Ahs03K5Qti2wQfe3KymeGaDq6Yl/jA85YQLd3F4H/AAr4K4KmEDnwGoNDr8Itm3Tfm4AAAAASUVO\n" +
                "RK5CYII=";
        closeImage.setImageBitmap(BitmapUtils.convertStringToIcon(closeImageSource));
        LinearLayout.LayoutParams closeParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WindowUtils.dip2px(activity, 18.6f));
        closeParam.weight = 1;
        closeParam.gravity = Gravity.CENTER_VERTICAL;
        closeImage.setLayoutParams(closeParam);
        bar.addView(closeImage);
        closeImage.setOnClickListener(this);

        RelativeLayout.LayoutParams barParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.dip2px(activity, 41.3f));
        // Pins the bar to the bottom of the container.
        barParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(bar, barParam);

        RelativeLayout.LayoutParams webviewParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Places the WebView above the bar by the bar's generated id, so the page never sits under
        // the toolbar.
        webviewParam.addRule(RelativeLayout.ABOVE, bar.getId());
        container.addView(webview, webviewParam);
    }



    /**
     * Steps back in history when there is any; on the first page, a back tap closes the overlay
     * instead.
     */
    public void goBack2() {
        MLog.d("simple browser goback");
        if (browserView.getWebView().canGoBack()) {
            browserView.getWebView().goBack();
        } else {
            destroyBrowser();

        }
    }

    /**
     * Does nothing when there is no forward history.
     */
    public void goForward2() {
        if (browserView.getWebView().canGoForward()) {
            MLog.d("simple browser goForward");
            browserView.getWebView().goForward();
        }
    }

    public void reload2() {
        MLog.d("simple browser reload");
        browserView.getWebView().reload();
    }

    /**
     * The weburl argument is not read; the shared text is the WebView's current URL, and onClick
     * passes null here.
     */
    public void share(String weburl) {
        MLog.d("simple browser share cur url : " + browserView.getWebView().getUrl());
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Needed because the chooser may be started from a context without its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain"); // 分享发送的数据类型
        intent.putExtra(Intent.EXTRA_TEXT, browserView.getWebView().getUrl());
        activity.startActivity(Intent.createChooser(intent, "分享")); // 目标应用选择对话框的标题
    }

    /**
     * Repeat calls do nothing, because of the null check. windowAttacher is always set whenever
     * browserView is, since both are assigned together in loadUrl2. A fullscreen view still shown
     * is ended first. After this, loadUrl2 can build a fresh overlay.
     */
    public void destroyBrowser() {
        MLog.d("simple browser quit");
        if (browserView != null) {
            // Must run before the fields below are nulled, because onHideCustomView uses both
            // windowAttacher and browserView.
            chromeClient.onHideCustomView();
            browserView.destroy();
            // Removes the same container reference that loadUrl2 added.
            windowAttacher.removeView(container);
            container = null;
            windowAttacher = null;
            browserView = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Works only for views carrying a numeric string tag; all five toolbar icons set tags "1"
        // to "5". Tapping the close icon, tag "5", reaches destroyBrowser.
        int index = Integer.valueOf((String) view.getTag());
        switch (index) {
            case 1:
                this.goBack2();
                break;
            case 2:
                this.goForward2();
                break;
            case 3:
                this.reload2();
                break;
            case 4:
                this.share(null);
                break;
            case 5:
                this.destroyBrowser();
                break;
            default:
                break;
        }

    }

    /**
     * Non-null while a custom view sits in its own window; it also serves as the flag that one is
     * showing.
     */
    private View customView = null;
    /**
     * Kept so onHideCustomView can tell the WebView that the custom view is gone.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Inner class, so it reads and writes the outer browserView, windowAttacher and custom-view
     * fields.
     */
    private class FullscreenChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            MLog.i("onShowCustomView");
            // Only one custom view is shown at a time; a second request is refused at once through
            // its own callback.
            if (customView == null) {
                // INVISIBLE rather than GONE keeps the WebView's layout space while the custom
                // view covers the screen.
                browserView.getWebView().setVisibility(View.INVISIBLE);

                WindowManager.LayoutParams params = windowAttacher.createLayoutParams();
                // The custom view gets its own window, separate from the overlay, and requests
                // landscape orientation.
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                windowAttacher.addView(view, params);

                view.setBackgroundColor(Color.BLACK);
                customView = view;
                customViewCallback = callback;

                // Back on the custom view ends only the custom view and leaves the overlay open.
                view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                MLog.i("onShowCustomView view on key back");

                                onHideCustomView();
                                handled = true;
                                break;
                            default:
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
            // Does nothing when no custom view is showing, so destroyBrowser can call it
            // unconditionally.
            if (customView != null) {
                MLog.i("onHideCustomView  removeView");
                customView.setVisibility(View.GONE);

                windowAttacher.removeView(customView);
                // Cleared before the callback runs, so a new onShowCustomView raised from the
                // callback is accepted.
                customView = null;
                browserView.getWebView().setVisibility(View.VISIBLE);
                customViewCallback.onCustomViewHidden();

            }
        }

    }



    /**
     * Any back key event on the WebView closes the overlay. If a second event arrives for the same
     * press, it finds browserView null and does nothing.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                MLog.i("SimpleBrowser webview on key back");

                this.destroyBrowser();
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

}
