package com.lib.commonlib.net.ping;

import android.os.Handler;

import com.lib.commonlib.net.intefaces.HeartBeatLogic;

/**
 * On the given handler: raises 1 at once and then every INTERVAL ms, and raises 0 when no
 * notifyRes() came for TIMEOUT ms. The beats go on after a timeout; stopHeartBeat ends both.
 */
public class DefaultHeartbeatLogic implements HeartBeatLogic {

    public static final long INTERVAL = 5000L;
    public static final long TIMEOUT = 15000L;

    private Handler handler;
    private EventCallback eventCallback;
    private boolean running = false;

    private final Runnable beatTask = new Runnable() {
        @Override
        public void run() {
            synchronized (DefaultHeartbeatLogic.this) {
                // stopped while this was already due
                if (!running) {
                    return;
                }
                handler.postDelayed(this, INTERVAL);
            }
            raise(1);
        }
    };

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (DefaultHeartbeatLogic.this) {
                // stopped while this was already due
                if (!running) {
                    return;
                }
                handler.postDelayed(this, TIMEOUT);
            }
            raise(0);
        }
    };

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void setEventCallback(EventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    @Override
    public synchronized void startHeartBeat() {
        stopHeartBeat();
        running = true;
        handler.post(beatTask);
        handler.postDelayed(timeoutTask, TIMEOUT);
    }

    @Override
    public synchronized void stopHeartBeat() {
        running = false;
        if (handler != null) {
            handler.removeCallbacks(beatTask);
            handler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * May come from any thread; restarts the timeout window.
     */
    @Override
    public synchronized void notifyRes() {
        if (running) {
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, TIMEOUT);
        }
    }

    private void raise(int event) {
        if (eventCallback != null) {
            eventCallback.onEvent(event);
        }
    }
}
