package com.quadatra.voice.lib.widget;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lib.commonlib.utils.MLog;

/**
 * Puts views on the bound activity's window through its WindowManager, each as its own
 * application window above the activity's layout. attach must run before addView and removeView.
 */
public class ScreenHelper {

    private Activity activity;

    /**
     * Rebinds the helper; views added earlier stay on the old activity's window.
     */
    public void attach(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null params covers the whole window with createLayoutParams().
     */
    public void addView(View view, WindowManager.LayoutParams params) {
        if (params == null) {
            params = createLayoutParams();
        }
        MLog.d("screen helper addView : " + view);
        activity.getWindowManager().addView(view, params);
    }

    public void removeView(View view) {
        MLog.d("screen helper removeView : " + view);
        activity.getWindowManager().removeView(view);
    }

    /**
     * Full-window application window that takes focus, so key events (BACK) reach its views and
     * the soft keyboard resizes it.
     */
    public WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        return params;
    }
}
