package com.pridalio.android.push.audit;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.util.ManifestUtilityKt;
import com.pridalio.android.logger.LogLevel;
import com.pridalio.android.logger.ToastLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Audit logs of the push library's token operations, sent to the log collector through the app's
 * logger ({@link ToastLogger#getInstance()}). If the app has not initialized that logger yet, it is
 * initialized here with the logger app key of the manifest's meta-data.
 */
public final class PushAuditLogger {
    /** Meta-data that holds the logger's app key. */
    private static final String LOGGER_APP_KEY = "com.pridalio.logger.appkey";

    /** Value of the "category" field of every push audit log. */
    public static final String CATEGORY = "PushAudit";

    private PushAuditLogger() {
    }

    /**
     * An error of {@code operation} with a message and its cause, at ERROR.
     */
    public static void logError(@NonNull Context context,
                                @NonNull String operation,
                                @NonNull String message,
                                @Nullable Throwable cause) {
        Map<String, Object> fields = baseFields(operation);
        putIfPresent(fields, "exception", cause == null ? null : cause.toString());
        send(context, LogLevel.ERROR, operation, message, fields);
    }

    /**
     * An error of {@code operation} for a token of a push type, at ERROR.
     */
    public static void logError(@NonNull Context context,
                                @NonNull String operation,
                                @NonNull String pushType,
                                @Nullable String pushProvider,
                                @Nullable String token,
                                @NonNull String todo,
                                @Nullable Throwable cause) {
        Map<String, Object> fields = baseFields(operation);
        fields.put("pushType", pushType);
        putIfPresent(fields, "pushProvider", pushProvider);
        putIfPresent(fields, "token", token);
        putIfPresent(fields, "exception", cause == null ? null : cause.toString());
        send(context, LogLevel.ERROR, operation, todo, fields);
    }

    /**
     * A token that replaced {@code oldToken}, at INFO.
     */
    public static void logWithOldToken(@NonNull Context context,
                                       @NonNull String operation,
                                       @NonNull String pushType,
                                       @Nullable String userId,
                                       @Nullable String token,
                                       @NonNull String oldToken,
                                       @NonNull String todo) {
        Map<String, Object> fields = baseFields(operation);
        fields.put("pushType", pushType);
        putIfPresent(fields, "userId", userId);
        putIfPresent(fields, "token", token);
        fields.put("oldToken", oldToken);
        send(context, LogLevel.INFO, operation, todo, fields);
    }

    /**
     * A log at any level; {@code detailInfo}'s entries are added to the fields as they are.
     */
    public static void log(@NonNull Context context,
                           @NonNull LogLevel level,
                           @NonNull String operation,
                           @NonNull String pushType,
                           @Nullable String userId,
                           @Nullable String token,
                           @NonNull String todo,
                           @Nullable Throwable cause,
                           @Nullable Map<String, Object> detailInfo) {
        Map<String, Object> fields = baseFields(operation);
        if (detailInfo != null) {
            fields.putAll(detailInfo);
        }
        fields.put("pushType", pushType);
        putIfPresent(fields, "userId", userId);
        putIfPresent(fields, "token", token);
        putIfPresent(fields, "exception", cause == null ? null : cause.toString());
        send(context, level, operation, todo, fields);
    }

    @NonNull
    private static Map<String, Object> baseFields(@NonNull String operation) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("category", CATEGORY);
        fields.put("operation", operation);
        return fields;
    }

    private static void putIfPresent(@NonNull Map<String, Object> fields, @NonNull String key, @Nullable Object value) {
        if (value != null) {
            fields.put(key, value);
        }
    }

    private static void send(@NonNull Context context,
                             @NonNull LogLevel level,
                             @NonNull String operation,
                             @NonNull String message,
                             @NonNull Map<String, Object> fields) {
        ToastLogger logger = ToastLogger.getInstance();
        if (!logger.isInitialized()) {
            String appKey = ManifestUtilityKt.getMetaString(context, LOGGER_APP_KEY, null, false).getFirst();
            if (appKey != null && !appKey.isEmpty()) {
                logger.initialize(context, appKey);
            }
        }
        // An uninitialized logger reports the failure to its listener instead of sending.
        logger.log(level, "[" + operation + "] " + message, fields);
    }
}
