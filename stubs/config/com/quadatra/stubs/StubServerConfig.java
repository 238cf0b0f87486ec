package com.quadatra.stubs;

import com.quadatra.voice.lib.config.ServerConfig;

/**
 * Stand-in for the deployed server addresses (ProductionConfig, TestConfig): every endpoint points
 * at the stand-in servers of stubs/server on 127.0.0.1. Ports come from system properties:
 * v2.port (VoiceServerV2, TCP and UDP), v1.http.port (VoiceServerV1's HTTP side) and file.port
 * (FileServer). Set it with ConfigManager.getInstance().setDelegate(new StubServerConfig()) and
 * env 2, which leaves the delegate alone.
 */
public class StubServerConfig implements ServerConfig {
    private static final String HOST = "127.0.0.1";

    private static int port(String name, int def) {
        return Integer.getInteger(name, def);
    }

    private static String fileBase() {
        return "http://" + HOST + ":" + port("file.port", 8090);
    }

    @Override
    public String getUdpHost() {
        return HOST;
    }

    @Override
    public int getUdpPort() {
        return port("v2.port", 6688);
    }

    @Override
    public String getUploadFileUrl() {
        return fileBase() + "/uploadFile";
    }

    @Override
    public String getSpeechDiscernUrl() {
        return fileBase() + "/speechDiscern";
    }

    @Override
    public String getAppInfoUrl() {
        return fileBase() + "/speech/config/appInfo";
    }

    @Override
    public String getIndexUrl() {
        return "http://" + HOST + ":" + port("v1.http.port", 8555) + "/index";
    }

    @Override
    public String getBotH5Url() {
        return fileBase() + "/index.html";
    }
}
