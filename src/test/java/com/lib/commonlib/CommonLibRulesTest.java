/*
 * Robolectric tests of four behaviours of the common library. A network receiver turns
 * connectivity broadcasts into status codes. The message dispatcher delivers callbacks from any
 * thread on the main looper. A task's onStop hook runs even when execute throws. A log storage
 * writes only lines under its own tag to a file in the app's files directory. Where work is
 * posted, the tests run the main looper with idleMainLooper before asserting.
 */
package com.lib.commonlib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lib.commonlib.broadcast.NetworkStatusReceiver;
import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.log.LogStorage;
import com.lib.commonlib.task.BaseTask;
import com.lib.commonlib.utils.MLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class CommonLibRulesTest {

    /**
     * The Robolectric application serves as the Context for registering the receiver and for the
     * log storage, and its files directory holds the log file.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void networkBroadcastMapsToStatus() {
        final List<Integer> statuses = new ArrayList<>();
        NetworkStatusReceiver receiver = new NetworkStatusReceiver();
        // statuses::add records each reported status in order. Mobile, then Wi-Fi, then no network
        // must come out as 2, 1, 0.
        receiver.setNetStatusCallback(statuses::add);
        receiver.setEnable(true);
        receiver.register(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so without idling here the receiver would
        // not yet have run before the next network info is set.
        idleMainLooper();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleMainLooper();
        // A null active network means no connection, which the receiver reports as 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleMainLooper();
        assertEquals(List.of(2, 1, 0), statuses);

        // a disabled receiver reports nothing
        receiver.setEnable(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleMainLooper();
        // Still three entries: the broadcast sent after setEnable(false) added no status.
        assertEquals(3, statuses.size());
        receiver.unRegister();
    }

    @Test
    public void dispatchFromBackgroundThreadArrivesOnMainThread() throws Exception {
        final List<String> seen = new ArrayList<>();
        MessageCallback callback = new MessageCallback() {
            private void record(String what) {
                // Each callback checks that it runs on the main looper, so a callback delivered on
                // the worker thread fails this assertion.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                seen.add(what);
            }

            public void onStatus(int status, Object statusInfo) { record("status " + status); }
            public void onError(int errorCode, Object errorInfo) { record("error " + errorCode); }
            public void onMessage(int msgCode, Object msg) { record("message " + msgCode); }
            public void onSend(boolean isSuccess, int msgCode, Object msg) { record("send " + isSuccess + " " + msgCode); }
        };
        // The dispatcher is a shared singleton, so the callback is removed after the run to keep
        // it out of later dispatches.
        MessageDispatch.getInstance().addMessageCallback(callback);
        Thread worker = new Thread(() -> {
            MessageDispatch.getInstance().dispatchStatus(3, "s");
            MessageDispatch.getInstance().dispatchError(10006, "e");
            MessageDispatch.getInstance().dispatchMessage(2, "m");
            // The boolean form of dispatchMessage reaches onSend, recorded here as "send false 5".
            MessageDispatch.getInstance().dispatchMessage(false, 5, "x");
        });
        worker.start();
        worker.join();
        // After join, all four dispatches have been made, yet none has arrived. They are only
        // posted, and they run at idleMainLooper in the order sent.
        assertTrue(seen.isEmpty());
        idleMainLooper();
        MessageDispatch.getInstance().removeMessageCallback(callback);
        assertEquals(List.of("status 3", "error 10006", "message 2", "send false 5"), seen);
    }

    @Test
    public void baseTaskStopsAfterFailingExecute() {
        final List<String> calls = new ArrayList<>();
        BaseTask task = new BaseTask() {
            protected void onStart() { calls.add("start"); }
            // execute records its call, then throws, showing that onStop still runs before the
            // exception leaves run.
            protected void execute() { calls.add("execute"); throw new IllegalStateException("boom"); }
            protected void onStop() { calls.add("stop"); }
        };
        try {
            task.run();
            // Reached only if run did not pass the exception on.
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(List.of("start", "execute", "stop"), calls);
        }
    }

    @Test
    public void logStorageKeepsItsTagWhileStarted() throws Exception {
        LogStorage storage = new LogStorage();
        storage.setContext(app);
        storage.setLogFilePath("Log");
        // The storage tag and MLog's default tag match. The untagged MLog.i line is kept, while
        // the line under OtherTag is not.
        storage.setLogTag("RealTimeVoice");
        MLog.setLogTag("RealTimeVoice");
        storage.start();
        MLog.i("kept line");
        MLog.e("OtherTag", "other line");
        storage.stop();
        // Logged after stop, so it must not reach the file.
        MLog.i("after stop");

        // the writer thread creates the file and writes the lines
        File dir = new File(app.getFilesDir(), "Log");
        File[] files = null;
        String text = "";
        // The writer runs on its own thread. The loop polls every 20 ms, up to 500 times (about 10
        // s), until exactly one file exists and holds the kept line.
        for (int i = 0; i < 500 && !text.contains("kept line"); i++) {
            Thread.sleep(20);
            files = dir.listFiles();
            text = files == null || files.length != 1 ? "" : new String(Files.readAllBytes(files[0].toPath()));
        }
        // Exactly one log file was created under the Log directory.
        assertEquals(1, files == null ? 0 : files.length);
        assertTrue(text, text.contains("I/RealTimeVoice: kept line"));
        assertFalse(text.contains("other line"));
        assertFalse(text.contains("after stop"));
    }
}
