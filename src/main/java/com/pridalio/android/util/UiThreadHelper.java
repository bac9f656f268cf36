package com.pridalio.android.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Posts work to the main (UI) thread.
 */
public final class UiThreadHelper {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private UiThreadHelper() {
    }

    /**
     * Always posts, so the runnable never runs inside the caller's frame.
     */
    public static void runOnUiThread(@NonNull Runnable runnable) {
        sHandler.post(runnable);
    }

    public static boolean isOnUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
