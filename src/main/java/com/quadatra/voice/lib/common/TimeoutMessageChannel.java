/*
 * Keeps one scheduled timeout task per code in a map guarded by the object's lock. sendMessage
 * schedules the task, removeMessage or a newer send cancels it, and a task that fires reports only
 * if it is still the map's entry for its code. init must come before sending, since without a
 * timer requests are only logged, and release stops the timer until init runs again.
 */
package com.quadatra.voice.lib.common;

import com.lib.commonlib.utils.MLog;
import com.quadatra.voice.lib.core.MessageChannel;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Watches sent requests: a request whose code is not removed within the timeout is handed back
 * through Callback.onMessage, on the channel's own timer thread. One request is watched per code;
 * sending another with the same code restarts the wait.
 */
public class TimeoutMessageChannel implements MessageChannel {

    private static final long TIMEOUT_MS = 10000;

    private final long timeoutMs;
    private final Map<Integer, Pending> pending = new HashMap<>();
    private ScheduledExecutorService timer;
    private volatile Callback callback;

    public TimeoutMessageChannel() {
        this(TIMEOUT_MS);
    }

    /**
     * Package-private so the wait can be set, for example to 100 ms, in place of the 10 second
     * default.
     */
    TimeoutMessageChannel(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public synchronized void init() {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor();
        }
    }

    @Override
    public synchronized void clear() {
        for (Pending request : pending.values()) {
            // cancel(false) does not interrupt a task already running; that task finds its entry
            // gone and returns without calling back.
            request.future.cancel(false);
        }
        pending.clear();
    }

    @Override
    public synchronized void release() {
        clear();
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized <Msg extends BaseMessage> void sendMessage(final int code, final Msg message) {
        if (timer == null) {
            MLog.i("message channel not init, request not watched : " + code);
            return;
        }
        removeMessage(code);
        final Pending request = new Pending();
        request.future = timer.schedule(new Runnable() {
            @Override
            public void run() {
                onTimeout(code, message, request);
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
        // The task cannot run its check before this put, because it needs the lock this method
        // holds, even with a timeout of zero.
        pending.put(code, request);
    }

    private <Msg extends BaseMessage> void onTimeout(int code, Msg message, Pending request) {
        synchronized (this) {
            // A removeMessage or a newer request with this code may have come in the meantime.
            if (pending.get(code) != request) {
                return;
            }
            pending.remove(code);
        }
        // The callback runs outside the lock, so it may send or remove requests on this channel
        // without blocking on it.
        Callback call = callback;
        if (call != null) {
            call.onMessage(code, message);
        }
    }

    @Override
    public synchronized void removeMessage(int code) {
        Pending request = pending.remove(code);
        if (request != null) {
            request.future.cancel(false);
        }
    }

    private static class Pending {
        ScheduledFuture<?> future;
    }
}
