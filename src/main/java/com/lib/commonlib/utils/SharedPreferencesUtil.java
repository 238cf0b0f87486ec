/*
 * Reads and writes strings in a private preferences file named commonlib, which is fetched through
 * the Context on every call.
 */
package com.lib.commonlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in the library's own preferences file.
 */
public class SharedPreferencesUtil {

    private static final String NAME = "commonlib";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    /**
     * apply() updates memory at once and writes to disk later, so a read straight afterwards
     * already sees the value.
     */
    public static void putStringValue(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }
}
