/*
 * Builds one OkHttpClient per instance, with 10-second connect, read and write timeouts, and hands
 * that same client out on every call.
 */
package com.lib.commonlib.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Wraps one okhttp client with the library's timeouts.
 */
public class OkHttpClientImpl {

    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
