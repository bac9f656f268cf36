/*
 * Holds the immutable outcome of the store-service install prompt: an int code, a message and an
 * optional cause. Success means only that the code equals OK. Every other code, USER_CANCELED
 * included, counts as failure. The two factories build the cancel and error results that the
 * installer passes to its listener.
 */
package com.pridalio.android.toastgb.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ToastGbAppInstallResult {
    /**
     * USER_CANCELED is positive and ERROR is negative, but isSuccess tests only for equality with
     * OK, so both count as failure.
     */
    public static final int OK = 0;
    public static final int ERROR = -1;
    public static final int USER_CANCELED = 1;

    private final int mCode;
    @NonNull
    private final String mMessage;
    @Nullable
    private final Throwable mCause;

    public ToastGbAppInstallResult(int code, @NonNull String message, @Nullable Throwable cause) {
        mCode = code;
        mMessage = message;
        mCause = cause;
    }

    public ToastGbAppInstallResult(int code, @NonNull String message) {
        this(code, message, null);
    }

    public int getCode() {
        return mCode;
    }

    @NonNull
    public String getMessage() {
        return mMessage;
    }

    @Nullable
    public Throwable getCause() {
        return mCause;
    }

    public boolean isSuccess() {
        return mCode == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @NonNull
    public static ToastGbAppInstallResult newUserCanceled() {
        return new ToastGbAppInstallResult(USER_CANCELED, "User Canceled.");
    }

    @NonNull
    public static ToastGbAppInstallResult newError(@NonNull Throwable e) {
        return new ToastGbAppInstallResult(ERROR, "Error.", e);
    }
}
