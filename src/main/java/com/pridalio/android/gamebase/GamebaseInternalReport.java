package com.pridalio.android.gamebase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.logger.LogLevel;
import com.pridalio.android.logger.ToastLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gamebase's own reports (stability codes and internal anomalies), sent through a logger of their
 * own with the app key from the launching info. Until {@link #set} makes it active, nothing is
 * sent.
 */
public class GamebaseInternalReport {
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
    public synchronized void set(@NonNull Context context, boolean active, @Nullable String appKey,
                                 @Nullable String version, @Nullable String logLevel) {
        this.version = version;
        try {
            this.logLevel = LogLevel.valueOf(String.valueOf(logLevel).trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            this.logLevel = LogLevel.INFO;
        }
        this.active = active && appKey != null && !appKey.isEmpty();
        if (this.active && (logger == null || !appKey.equals(logger.getAppKey()))) {
            logger = new ToastLogger();
            logger.initialize(context, appKey);
        }
    }

    @Nullable
    public synchronized String version() {
        return version;
    }

    public synchronized boolean isActive() {
        return active;
    }

    /**
     * Sends the report when active and {@code level} is at least the configured level, with the
     * category and the stability code added to the fields; the stability code is also the message.
     */
    public void reportIfNecessary(@NonNull LogLevel level, @NonNull String category, @NonNull String stabilityCode,
                                  @Nullable Map<String, Object> fields) {
        send(level, category, stabilityCode, stabilityCode, fields == null ? new HashMap<>() : new HashMap<>(fields));
    }

    private synchronized void send(@NonNull LogLevel level, @NonNull String category, @NonNull String stabilityCode,
                                   @NonNull String message, @NonNull Map<String, Object> fields) {
        if (active && level.compareTo(logLevel) >= 0) {
            fields.put("category", category);
            fields.put("stabilityCode", stabilityCode);
            logger.log(level, message, fields);
        }
    }

    /**
     * Reports an unexpected state of the SDK at WARN, under the category "Internal": {@code where}
     * names the place, {@code message} is the log's message, {@code detail} (if any) is added as
     * text.
     */
    public void report(@NonNull String where, @NonNull String message, @Nullable Object detail) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("GBReportLocation", where);
        fields.put("txtGBReportDetail", detail == null ? null : String.valueOf(detail));
        fields.put("GBInternalReportVersion", version());
        send(LogLevel.WARN, "Internal", "GB_INTERNAL_REPORT", message, fields);
    }
}
