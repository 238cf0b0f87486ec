package com.norletix.audio.interfaces;

/**
 * Status 0 means started and 1 finished (see AudioConstants); context is the caller's own tag.
 */
public interface AudioStatusCallback {

    void onStatus(int status, String statusInfo, String context);
}
