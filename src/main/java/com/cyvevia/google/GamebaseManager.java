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

    private GamebaseManager() {
    }

    public static void initializeToastLogger(@NonNull Context context) {
        String appKey = ManifestUtilityKt.getMetaString(context, "com.pridalio.logger.appkey", null, true).getFirst();
        if (appKey != null) {
            ToastLogger.getInstance().initialize(context, appKey);
        }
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
