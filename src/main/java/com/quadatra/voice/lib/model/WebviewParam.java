/*
 * Carries a single version setting, defaulting to VoiceParam.VERSION_2 and set through
 * create().setVersion(...).builder(). The public constructor copies the version from the Builder,
 * and there is no setter afterwards.
 */
package com.quadatra.voice.lib.model;

public class WebviewParam {

    private int version = VoiceParam.VERSION_2;

    private WebviewParam() { }

    public WebviewParam(Builder builder) {
        this.version = builder.version;
    }

    public int getVersion() {
        return version;
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private int version = VoiceParam.VERSION_2;

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        public WebviewParam builder() {
            return new WebviewParam(this);
        }
    }

}
