package com.lib.commonlib.net.intefaces;

import android.os.Handler;

/**
 * Drives heartbeats on a handler: asks for a beat at an interval and reports a missed reply.
 */
public interface HeartBeatLogic {

    interface EventCallback {
        /**
         * 1 send a beat now, 0 no reply came in time.
         */
        void onEvent(int event);
    }

    void setHandler(Handler handler);

    void setEventCallback(EventCallback eventCallback);

    void startHeartBeat();

    void stopHeartBeat();

    /**
     * A heartbeat reply arrived.
     */
    void notifyRes();
}
