package com.lib.commonlib.http;

/**
 * Result of a request: either onResult with the decoded value or onError.
 */
public interface HttpRequestCallback<T> {

    void onResult(T result);

    void onError(Exception e);
}
