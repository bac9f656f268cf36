/*
 * Forwards SDK log lines to Android's Log at verbose, debug, info, warn and error levels under the
 * caller's tag.
 */
package com.pridalio.android.gamebase.base.log;

import android.util.Log;

import androidx.annotation.Nullable;

/**
 * The SDK's log: every line goes to Android's log under the given tag.
 */
public final class Logger {
    private Logger() {
    }

    public static void v(String tag, @Nullable String message) {
        // String.valueOf turns a null message into the text "null", so every level accepts null.
        Log.v(tag, String.valueOf(message));
    }

    public static void d(String tag, @Nullable String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, @Nullable String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, @Nullable String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, @Nullable String message, @Nullable Throwable cause) {
        // Log.e appends the cause's stack trace, and a null cause logs the message alone.
        Log.e(tag, String.valueOf(message), cause);
    }
}
