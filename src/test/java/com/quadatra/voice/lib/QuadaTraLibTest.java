/*
 * Checks that startPush called on QuadaTraLib without init reports STATUS_HAVE_NOT_INIT exactly
 * once through onStatus. A callback registered on the singleton collects the statuses, and the
 * other callback methods are ignored. The main looper is idled so that posted callbacks are
 * delivered, and the callback is removed before the asserts so it does not stay on the shared
 * instance.
 */
package com.quadatra.voice.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lib.commonlib.dispatch.MessageCallback;
import com.quadatra.voice.lib.contants.VoiceConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuadaTraLibTest {

    @Test
    public void callBeforeInitReportsNotInit() {
        final List<Integer> statuses = new ArrayList<>();
        MessageCallback callback = new MessageCallback() {
            @Override
            public void onStatus(int status, Object statusInfo) {
                statuses.add(status);
            }

            @Override
            public void onError(int errorCode, Object errorInfo) {
            }

            @Override
            public void onMessage(int msgCode, Object msg) {
            }

            @Override
            public void onSend(boolean isSuccess, int msgCode, Object msg) {
            }
        };
        QuadaTraLib.getInstance().addMessageCallback(callback);
        QuadaTraLib.getInstance().startPush();
        // Runs the main looper's pending tasks, so any status posted there has arrived before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        QuadaTraLib.getInstance().removeMessageCallback(callback);
        // Exactly one status must arrive; a repeated report fails here.
        assertEquals(1, statuses.size());
        assertEquals(VoiceConstant.STATUS_HAVE_NOT_INIT, (int) statuses.get(0));
    }
}
