/*
 * Checks whether this process holds a permission by asking the Context with its own pid and uid;
 * one helper asks about audio recording.
 */
package com.lib.commonlib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermssionUtils {

    public static boolean isHadRecordPermision(Context context) {
        return checkPermision(context, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Whether this app holds the permission.
     */
    public static boolean checkPermision(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
