/*
 * Registers for connectivity broadcasts and turns each one into a status code for one callback.
 * setEnable acts as a gate that may be flipped from any thread.
 */
package com.lib.commonlib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lib.commonlib.utils.MLog;

/**
 * Reports each connectivity broadcast as a status: 0 no network, 1 Wi-Fi, 2 mobile. Any other
 * connected network counts as Wi-Fi. Nothing is reported until setEnable(true).
 */
public class NetworkStatusReceiver extends BroadcastReceiver {

    public interface NetStatusCallback {
        void onStatus(int status);
    }

    private NetStatusCallback netStatusCallback;
    /**
     * Volatile because setEnable may run on another thread than onReceive, which runs on the
     * receiving thread.
     */
    private volatile boolean enable = false;
    private Context context;

    public void setNetStatusCallback(NetStatusCallback netStatusCallback) {
        this.netStatusCallback = netStatusCallback;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void register(Context context) {
        this.context = context;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Clearing the context makes repeated unRegister calls do nothing.
     */
    public void unRegister() {
        if (context != null) {
            context.unregisterReceiver(this);
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while disabled are discarded, not queued, so after
        // setEnable(true) the first status waits for the next broadcast.
        if (!enable || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        int status;
        // getActiveNetworkInfo returns null when there is no active network, and that case reports
        // 0 like a disconnected network.
        if (info == null || !info.isConnected()) {
            status = 0;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            status = 2;
        } else {
            // Any connected network that is not mobile, Ethernet for example, reports 1.
            status = 1;
        }
        MLog.d("net status : " + status);
        if (netStatusCallback != null) {
            netStatusCallback.onStatus(status);
        }
    }
}
