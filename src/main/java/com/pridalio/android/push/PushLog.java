package com.pridalio.android.push;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The push library's log. Every line goes to Android's log, with the library's name before the tag.
 */
public final class PushLog {
    private static final String PREFIX = "ToastPush/";

    private PushLog() {
    }

    public static void d(@NonNull String tag, @Nullable String message) {
        Log.d(PREFIX + tag, String.valueOf(message));
    }

    public static void i(@NonNull String tag, @Nullable String message) {
        Log.i(PREFIX + tag, String.valueOf(message));
    }

    public static void w(@NonNull String tag, @Nullable String message) {
        Log.w(PREFIX + tag, String.valueOf(message));
    }

    public static void e(@NonNull String tag, @Nullable String message) {
        Log.e(PREFIX + tag, String.valueOf(message));
    }
}
