/*
 * Registers itself for headset-plug broadcasts on a given context and forwards each broadcast's
 * state extra to one callback. unRegister forgets the context, so a second call, or a call before
 * register, does nothing.
 */
package com.lib.commonlib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports wired headset plugging: the broadcast's state, 1 plugged in, 0 unplugged.
 */
public class AudioStatusReceiver extends BroadcastReceiver {

    public interface StatusCallback {
        void onStatus(int status);
    }

    private StatusCallback statusCallback;
    private Context context;

    public void setStatusCallback(StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void register(Context context) {
        this.context = context;
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public void unRegister() {
        if (context != null) {
            context.unregisterReceiver(this);
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast that arrives before a callback is set is dropped.
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && statusCallback != null) {
            // A missing state extra reads as 0, so it is reported as unplugged.
            statusCallback.onStatus(intent.getIntExtra("state", 0));
        }
    }
}
