package com.lib.commonlib.utils;

import android.util.Log;

import com.lib.commonlib.log.LogStorage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logs through android.util.Log under one tag, and hands each line to the started LogStorages.
 */
public class MLog {

    /**
     * Read by the voice service to decide whether logs are also saved to a file.
     */
    public static boolean logSaveToFileFlag = false;

    private static volatile String logTag = "MLog";
    private static final List<LogStorage> storages = new CopyOnWriteArrayList<>();

    public static void setLogTag(String tag) {
        logTag = tag;
    }

    public static void i(String msg) {
        String tag = logTag;
        Log.i(tag, msg);
        save("I", tag, msg);
    }

    public static void d(String msg) {
        String tag = logTag;
        Log.d(tag, msg);
        save("D", tag, msg);
    }

    public static void e(String msg) {
        e(logTag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        save("E", tag, msg);
    }

    public static void e(String msg, Throwable tr) {
        String tag = logTag;
        Log.e(tag, msg, tr);
        save("E", tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * Called by LogStorage.start() and stop().
     */
    public static void addStorage(LogStorage storage) {
        storages.add(storage);
    }

    public static void removeStorage(LogStorage storage) {
        storages.remove(storage);
    }

    private static void save(String level, String tag, String msg) {
        for (LogStorage storage : storages) {
            storage.write(level, tag, msg);
        }
    }
}
