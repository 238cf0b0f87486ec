/*
 * Static getters for device facts: the fixed OS name "android", plus the manufacturer, model and
 * OS release that android.os.Build reports.
 */
package com.lib.commonlib.utils.network;

import android.os.Build;

/**
 * Device facts sent with the chart page's URL.
 */
public class TelephonyUtil {

    public static String getOsType() {
        return "android";
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getTelephonyModel() {
        return Build.MODEL;
    }

    public static String getSystemVersionName() {
        return Build.VERSION.RELEASE;
    }
}
