package com.quadatra.udprealtime.u3d.api;

import android.Manifest;
import android.os.Looper;

import com.lorradex.world.MainActivity;
import com.quadatra.stubs.StubServerConfig;
import com.quadatra.voice.lib.config.ConfigManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Unity side of the tests: starts the game's activity with the stand-in servers' config, and
 * collects the UnitySendMessage lines the Unity stand-in prints until closed.
 */
final class UnityReplies implements AutoCloseable {
    private final List<String> lines = new ArrayList<>();
    private final PrintStream out = System.out;

    UnityReplies() {
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("UnitySendMessage Game.")) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
                super.println(line);
            }
        });
    }

    /** MainActivity created, record permission granted, endpoints on the stand-in servers. */
    static ChatManageUnity3dExtension startUnity() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConfigManager.getInstance().setDelegate(new StubServerConfig());
        return ChatManageUnity3dExtension.Instance();
    }

    static void assertResult(int result, String line) {
        assertTrue(line, line.contains("{\"result\":" + result + ","));
    }

    /** Runs the main looper until Unity gets `method` with a message containing `part` (10 s at most). */
    String await(String method, String part) throws InterruptedException {
        String prefix = "UnitySendMessage Game." + method + " ";
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (lines) {
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (line.startsWith(prefix) && line.contains(part)) {
                        lines.remove(i);
                        return line.substring(prefix.length());
                    }
                }
            }
            Thread.sleep(10);
        }
        fail("no " + method + " with " + part + " in " + lines);
        return null;
    }

    /** Runs the main looper, then hands over the lines no await has taken. */
    List<String> rest() {
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (lines) {
            List<String> rest = new ArrayList<>(lines);
            lines.clear();
            return rest;
        }
    }

    @Override
    public void close() {
        System.setOut(out);
    }
}
