package com.pridalio.android.push.api;

import com.pridalio.android.push.ToastPushException;

/**
 * Gets the answer of one push API call, on the client's worker thread.
 */
public interface ApiCallback<T> {

    void onSuccess(T result);

    void onFailure(ToastPushException e);
}
