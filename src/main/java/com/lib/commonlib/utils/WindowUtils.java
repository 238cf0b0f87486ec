package com.lib.commonlib.utils;

import android.content.Context;

public class WindowUtils {

    /**
     * dp to pixels for this screen's density, rounded.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
