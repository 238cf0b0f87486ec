package com.lib.commonlib.uuid;

import android.content.Context;
import android.text.TextUtils;

import com.lib.commonlib.utils.SharedPreferencesUtil;

import java.util.UUID;

/**
 * One random id for this installation, made on first use and kept in preferences.
 */
public class UUIDGenerator {

    private static final String KEY = "commonlib_uuid";

    public static synchronized String getUUID(Context context) {
        String uuid = SharedPreferencesUtil.getStringValue(context, KEY, "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferencesUtil.putStringValue(context, KEY, uuid);
        }
        return uuid;
    }
}
