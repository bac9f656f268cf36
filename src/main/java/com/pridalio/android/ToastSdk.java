/*
 * Holds the user id, debug flag and application context in static fields guarded by the class
 * lock. initialize must run before setUserId for a change to be announced; until then ids are
 * stored without any broadcast.
 */
package com.pridalio.android;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * SDK-wide state shared by the libraries: the user id and the debug flag. A change of user id is
 * announced with "com.pridalio.core.USER_ID_CHANGED" through {@link LocalBroadcastManager}.
 */
public final class ToastSdk {
    public static final String ACTION_USER_ID_CHANGED = "com.pridalio.core.USER_ID_CHANGED";

    @Nullable
    private static Context sApplicationContext;
    @Nullable
    private static String sUserId;
    private static boolean sDebugMode;

    private ToastSdk() {
    }

    public static synchronized void initialize(@NonNull Context context) {
        // Falls back to the given context when it has no application context.
        sApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Nullable
    public static synchronized String getUserId() {
        return sUserId;
    }

    public static void setUserId(@Nullable String userId) {
        Context context;
        synchronized (ToastSdk.class) {
            sUserId = userId;
            context = sApplicationContext;
        }
        // The broadcast is sent after the lock is released and carries only the action, so
        // receivers must read the new id back through getUserId. It goes out even when the id has
        // not changed.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_USER_ID_CHANGED));
        }
    }

    public static synchronized boolean isDebugMode() {
        return sDebugMode;
    }

    public static synchronized void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }
}
