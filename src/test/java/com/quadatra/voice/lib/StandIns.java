package com.quadatra.voice.lib;

import com.quadatra.stubs.server.FileServer;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * Starts the stand-in servers of stubs/server in the test's JVM, on free ports of 127.0.0.1, and
 * counts the SDK's failed connects to a port where none listens.
 */
public final class StandIns {
    private StandIns() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** A FileServer keeping its files in dir; file.port names its port to StubServerConfig. */
    public static int startFileServer(File dir) throws IOException {
        int port = freePort();
        System.setProperty("file.port", String.valueOf(port));
        FileServer.main(new String[]{String.valueOf(port), dir.getPath()});
        return port;
    }

    /** The failed connects to port that the SDK has logged. */
    public static long connectTries(int port) {
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("tcp connect 127.0.0.1:" + port + " fail")).count();
    }

    /** Waits up to ms for the SDK's n-th failed connect to port. */
    public static void awaitConnectTries(int port, long n, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; connectTries(port) < n; Thread.sleep(20)) {
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("no connect " + n);
            }
        }
    }
}
