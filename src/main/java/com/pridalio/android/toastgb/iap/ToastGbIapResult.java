/*
 * Holds a numeric result code and a message for a store request. Success is decided only by
 * comparing the code with OK (0).
 */
package com.pridalio.android.toastgb.iap;

import androidx.annotation.NonNull;

/**
 * Outcome of a store request. Only OK counts as success.
 */
public class ToastGbIapResult {
    public static final int OK = 0;
    public static final int ERROR = -1;
    public static final int USER_CANCELED = 1;
    /** The store does not sell the requested product. */
    public static final int ITEM_UNAVAILABLE = 2;

    private final int mCode;
    @NonNull
    private final String mMessage;

    /**
     * The code is not checked against the constants, and any int is kept as given.
     */
    public ToastGbIapResult(int code, @NonNull String message) {
        mCode = code;
        mMessage = message;
    }

    @NonNull
    public static ToastGbIapResult newSuccess() {
        return new ToastGbIapResult(OK, "Success.");
    }

    public int getCode() {
        return mCode;
    }

    @NonNull
    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // Any code other than 0 is a failure, so USER_CANCELED (1) and ITEM_UNAVAILABLE (2) count
        // as failures too.
        return mCode == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
