package com.quadatra.voice.lib;

import com.quadatra.stubs.server.FileServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * Starts the stand-in servers of stubs/server in the test's JVM, on free ports of 127.0.0.1.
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
}
