/*
 * Carries the outcome of a push call as an integer code, a message and an optional cause. The two
 * factory methods build the fixed outcomes, and isSuccess and isFailure look only at the code, so
 * any result with code 0 counts as success whatever its message or cause.
 */
package com.pridalio.android.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The outcome of a push request: code 0 is success, any other code a failure.
 */
public final class PushResult {
    public static final int SUCCESS = 0;
    /**
     * Code that newNotInitialize uses; every code other than 0 also reads as a failure.
     */
    public static final int NOT_INITIALIZED = 100;

    private final int code;
    @NonNull
    private final String message;
    @Nullable
    private final Throwable cause;

    public PushResult(int code, @NonNull String message) {
        this(code, message, null);
    }

    public PushResult(int code, @NonNull String message, @Nullable Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    @NonNull
    public static PushResult newSuccess() {
        return new PushResult(SUCCESS, "Success");
    }

    @NonNull
    public static PushResult newNotInitialize() {
        return new PushResult(NOT_INITIALIZED, "ToastPush is not initialized. Call ToastPush.initialize() first.");
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @Nullable
    public Throwable getCause() {
        return cause;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @NonNull
    @Override
    public String toString() {
        // The cause part is left out when cause is null, e.g. newSuccess() prints
        // PushResult{code=0, message=Success}.
        return "PushResult{code=" + code + ", message=" + message
                + (cause != null ? ", cause=" + cause : "") + "}";
    }
}
