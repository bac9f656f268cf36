package com.cyvevia.google;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.base.util.ManifestUtilityKt;
import com.pridalio.android.logger.LogEntry;
import com.pridalio.android.logger.ToastLogger;
import com.pridalio.android.logger.ToastLoggerListener;

/**
 * The game's glue to the logger library: the app's logger gets the app key of the manifest's
 * meta-data, and a listener that writes each send result to the Android log.
 */
public final class GamebaseManager {
    private static final String TAG = "GamebaseManager";

    /** Meta-data that holds the logger's app key. */
    public static final String LOGGER_APP_KEY = "com.pridalio.logger.appkey";

    private GamebaseManager() {
    }

    /**
     * Without the app key in the manifest, the logger stays uninitialized and the failure is
     * logged.
     */
    public static void initializeToastLogger(@NonNull Context context) {
        String appKey = ManifestUtilityKt.getMetaString(context, LOGGER_APP_KEY, null, true).getFirst();
        if (appKey == null || appKey.isEmpty()) {
            Log.e(TAG, "No logger app key in meta-data '" + LOGGER_APP_KEY + "'; the logger is not initialized.");
            return;
        }
        ToastLogger.getInstance().initialize(context, appKey);
        Log.d(TAG, "Toast logger initialized with app key " + appKey);
    }

    public static void setToastLoggerListener() {
        ToastLogger.getInstance().setListener(new ToastLoggerListener() {
            @Override
            public void onSuccess(@NonNull LogEntry log) {
                Log.d(TAG, "Log sent: " + log);
            }

            @Override
            public void onError(@NonNull LogEntry log, @NonNull Exception error) {
                Log.e(TAG, "Log not sent: " + log + ", " + error.getMessage());
            }
        });
    }
}
