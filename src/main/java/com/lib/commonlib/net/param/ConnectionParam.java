/*
 * Holds connection settings filled in through a Builder: create() returns a builder, its setters
 * write into one ConnectionParam, and build() returns that same object.
 */
package com.lib.commonlib.net.param;

/**
 * Where and how to connect: host, port, "TCP" or "UDP", and the session id UDP heartbeats carry.
 */
public class ConnectionParam {

    private String host;
    private int port;
    private String type;
    private String sessionId;

    /**
     * Private, so instances come only through create().
     */
    private ConnectionParam() {
    }

    public static Builder create() {
        return new Builder();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getType() {
        return type;
    }

    public String getSessionId() {
        return sessionId;
    }

    public static class Builder {

        /**
         * build() returns this same instance, so setters called on the builder after build() still
         * change the param already handed out.
         */
        private final ConnectionParam param = new ConnectionParam();

        public Builder setAddress(String host, int port) {
            param.host = host;
            param.port = port;
            return this;
        }

        public Builder setType(String type) {
            param.type = type;
            return this;
        }

        public Builder setSessionId(String sessionId) {
            param.sessionId = sessionId;
            return this;
        }

        public ConnectionParam build() {
            return param;
        }
    }
}
