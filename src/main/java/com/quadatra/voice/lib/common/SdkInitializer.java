package com.quadatra.voice.lib.common;

import android.content.Context;

import com.lib.commonlib.CommonLib;

/**
 * The shared part of both voice services' init: the context every component reads from CommonLib
 * and the app id every request carries.
 */
public class SdkInitializer {

    private SdkInitializer() {
    }

    public static void init(Context context, String appId) {
        CommonLib.getInstance().setContext(context);
        AppInfo.getInstance().setAppId(appId);
    }
}
