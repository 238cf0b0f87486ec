package com.lib.commonlib;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Holds the application context and one shared background looper for the library.
 */
public class CommonLib {

    private static final CommonLib INSTANCE = new CommonLib();

    private Context context;
    private HandlerThread backThread;

    private CommonLib() {
    }

    public static CommonLib getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context, so an Activity passed here is not held.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The looper of one background thread, started on first use.
     */
    public synchronized Looper getBackLooper() {
        if (backThread == null) {
            backThread = new HandlerThread("CommonLib-back");
            backThread.start();
        }
        return backThread.getLooper();
    }
}
