/*
 * A singleton that fans each call out to the registered MessageCallbacks by posting a Runnable to
 * the main looper. Posts run in the order they were made, so dispatches from one thread arrive in
 * call order.
 */
package com.lib.commonlib.dispatch;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands statuses, errors, messages and send results to every added callback. Each dispatch is
 * posted to the main thread, whatever thread calls it, so callbacks may touch views.
 */
public class MessageDispatch {

    private static final MessageDispatch INSTANCE = new MessageDispatch();

    /**
     * Copy-on-write, so a callback that adds or removes callbacks during delivery does not break
     * the loop, which iterates a snapshot.
     */
    private final List<MessageCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper when the class loads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MessageDispatch() {
    }

    public static MessageDispatch getInstance() {
        return INSTANCE;
    }

    public void addMessageCallback(MessageCallback callback) {
        // Null and already-added callbacks are ignored, so each callback receives a given dispatch
        // at most once.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeMessageCallback(MessageCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * The list is read when the Runnable runs, not when it is posted, so a callback added in
     * between still receives this message.
     */
    public void dispatchMessage(final int msgCode, final Object msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallback callback : callbacks) {
                    callback.onMessage(msgCode, msg);
                }
            }
        });
    }

    /**
     * An overload with a leading boolean that is delivered to onSend rather than onMessage.
     */
    public void dispatchMessage(final boolean isSuccess, final int msgCode, final Object msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallback callback : callbacks) {
                    callback.onSend(isSuccess, msgCode, msg);
                }
            }
        });
    }

    public void dispatchStatus(final int status, final Object statusInfo) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallback callback : callbacks) {
                    callback.onStatus(status, statusInfo);
                }
            }
        });
    }

    public void dispatchError(final int errorCode, final Object errorInfo) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallback callback : callbacks) {
                    callback.onError(errorCode, errorInfo);
                }
            }
        });
    }
}
