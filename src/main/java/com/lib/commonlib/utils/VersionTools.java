/*
 * Reads the host app's versionName from the PackageManager by its own package name, and turns a
 * null name or a failed lookup into an empty string.
 */
package com.lib.commonlib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionTools {

    /**
     * The host app's versionName, or "" when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e("get app version fail", e);
            return "";
        }
    }
}
