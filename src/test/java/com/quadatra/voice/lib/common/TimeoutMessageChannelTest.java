/*
 * Checks that TimeoutMessageChannel reports, through its callback, only the requests still pending
 * when the timeout runs out. With a 100 ms timeout, code 1 is left unanswered and code 5 is
 * removed, so after the 400 ms wait exactly one report must have arrived: code 1 with the same
 * Login object.
 */
package com.quadatra.voice.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.quadatra.voice.lib.core.MessageChannel;
import com.quadatra.voice.lib.model.msg.Login;
import com.quadatra.voice.lib.model.msg.MicReq;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TimeoutMessageChannelTest {

    @Test
    public void reportsOnlyTheUnansweredRequest() throws InterruptedException {
        final List<Object> timedOut = new ArrayList<>();
        TimeoutMessageChannel channel = new TimeoutMessageChannel(100);
        channel.setCallback(new MessageChannel.Callback() {
            @Override
            public <Msg extends BaseMessage> void onMessage(int code, Msg message) {
                // The list is locked on both sides so the callback's writes, from whatever thread
                // it runs on, are seen by the asserts.
                synchronized (timedOut) {
                    timedOut.add(code);
                    timedOut.add(message);
                }
            }
        });
        channel.init();
        Login login = new Login();
        channel.sendMessage(1, login);
        channel.sendMessage(5, new MicReq());
        channel.removeMessage(5);
        Thread.sleep(400);
        channel.release();
        synchronized (timedOut) {
            assertEquals(2, timedOut.size());
            assertEquals(1, timedOut.get(0));
            assertSame(login, timedOut.get(1));
        }
    }
}
