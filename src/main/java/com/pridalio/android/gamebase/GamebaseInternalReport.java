package com.pridalio.android.gamebase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.logger.LogEntry;
import com.pridalio.android.logger.LogLevel;
import com.pridalio.android.logger.ToastLogger;
import com.pridalio.android.logger.ToastLoggerListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gamebase's own reports (stability codes and internal anomalies), sent through a logger of their
 * own with the app key from the launching info. Until {@link #set} makes it active, nothing is
 * sent.
 */
public class GamebaseInternalReport {
    private static final String TAG = "GamebaseInternalReport";

    /** Field names added to every report beside the caller's fields. */
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_STABILITY_CODE = "stabilityCode";

    @Nullable
    private ToastLogger logger;
    private boolean active;
    @Nullable
    private String version;
    @NonNull
    private LogLevel logLevel = LogLevel.INFO;

    /**
     * Takes the launching info's internal report settings. An inactive report or one without an
     * app key sends nothing. An unknown log level is taken as INFO.
     */
    public synchronized void set(@NonNull Context context,
                                 boolean active,
                                 @Nullable String appKey,
                                 @Nullable String version,
                                 @Nullable String logLevel) {
        this.version = version;
        this.logLevel = parseLevel(logLevel);
        this.active = active && appKey != null && !appKey.isEmpty();
        if (!this.active) {
            return;
        }
        if (logger == null || !appKey.equals(logger.getAppKey())) {
            ToastLogger newLogger = new ToastLogger();
            newLogger.initialize(context, appKey);
            newLogger.setListener(new ToastLoggerListener() {
                @Override
                public void onSuccess(@NonNull LogEntry log) {
                    Logger.v(TAG, "Report sent: " + log.getMessage());
                }

                @Override
                public void onError(@NonNull LogEntry log, @NonNull Exception error) {
                    Logger.w(TAG, "Report not sent: " + log.getMessage() + ", " + error.getMessage());
                }
            });
            logger = newLogger;
        }
    }

    @NonNull
    private static LogLevel parseLevel(@Nullable String name) {
        if (name != null) {
            for (LogLevel level : LogLevel.values()) {
                if (level.name().equals(name.trim().toUpperCase(Locale.US))) {
                    return level;
                }
            }
        }
        Logger.w(TAG, "Unknown log level '" + name + "', INFO is used.");
        return LogLevel.INFO;
    }

    @Nullable
    public synchronized String version() {
        return version;
    }

    public synchronized boolean isActive() {
        return active;
    }

    /**
     * Sends the report when active and {@code level} is at least the configured level. The fields
     * are sent as they are, with the category and the stability code added; the stability code is
     * also the log's message.
     */
    public void reportIfNecessary(@NonNull LogLevel level,
                                  @NonNull String category,
                                  @NonNull String stabilityCode,
                                  @Nullable Map<String, Object> fields) {
        send(level, category, stabilityCode, stabilityCode, fields);
    }

    private void send(@NonNull LogLevel level,
                      @NonNull String category,
                      @NonNull String stabilityCode,
                      @NonNull String message,
                      @Nullable Map<String, Object> fields) {
        final ToastLogger current;
        synchronized (this) {
            if (!active || logger == null || level.compareTo(logLevel) < 0) {
                return;
            }
            current = logger;
        }
        Map<String, Object> logFields = new HashMap<>();
        if (fields != null) {
            logFields.putAll(fields);
        }
        logFields.put(FIELD_CATEGORY, category);
        logFields.put(FIELD_STABILITY_CODE, stabilityCode);
        current.log(level, message, logFields);
    }

    /**
     * Reports an unexpected state of the SDK at WARN, under the category "Internal": {@code where}
     * names the place, {@code message} says what happened and is the log's message, {@code detail}
     * (if any) is added as text.
     */
    public void report(@NonNull String where, @NonNull String message, @Nullable Object detail) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("GBReportLocation", where);
        if (detail != null) {
            fields.put("txtGBReportDetail", String.valueOf(detail));
        }
        String currentVersion = version();
        if (currentVersion != null) {
            fields.put("GBInternalReportVersion", currentVersion);
        }
        send(LogLevel.WARN, "Internal", "GB_INTERNAL_REPORT", message, fields);
    }
}
