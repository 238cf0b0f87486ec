package com.quadatra.voice.lib.model;

/**
 * A page's request to open url; skipType "1" opens it in the app, "2" in an external browser.
 */
public class JumpParam {

    private String url;
    private String skipType;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSkipType() {
        return skipType;
    }

    public void setSkipType(String skipType) {
        this.skipType = skipType;
    }
}
