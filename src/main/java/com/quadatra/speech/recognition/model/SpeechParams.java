/*
 * Configuration with a single version field that defaults to VERSION_1. It is built through
 * create() and Builder.builder(); the constructor copies the builder's version, and setVersion can
 * still change it afterwards.
 */
package com.quadatra.speech.recognition.model;

public class SpeechParams {
    public static final int VERSION_1 = 1;

    private int version = VERSION_1;

    public SpeechParams(Builder builder) {
        version = builder.version;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private int version = VERSION_1;

        public Builder () {

        }

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        public SpeechParams builder() {
            return new SpeechParams(this);
        }
    }

}
