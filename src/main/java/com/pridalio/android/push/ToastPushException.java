package com.pridalio.android.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A push API call failed: the server refused it, or it never got an answer.
 */
public class ToastPushException extends Exception {

    public ToastPushException(@NonNull String message) {
        super(message);
    }

    public ToastPushException(@NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
