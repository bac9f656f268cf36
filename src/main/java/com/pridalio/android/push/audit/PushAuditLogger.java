/*
 * Builds a field map for each audit entry and hands it to ToastLogger's shared instance, with the
 * message prefixed by the operation in brackets. Every entry carries category "PushAudit" and the
 * operation. Push type, user id, token and exception are added only when non-null, and they are
 * added as strings. The public methods differ only in level and extra fields: the error overloads
 * log at ERROR, logWithOldToken logs at INFO with the replaced token, and log takes a
 * caller-chosen level and free-form detail.
 */
package com.pridalio.android.push.audit;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.logger.LogLevel;
import com.pridalio.android.logger.ToastLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Audit logs of the push library's token operations, sent to the log collector through the app's
 * logger.
 */
public final class PushAuditLogger {
    private PushAuditLogger() {
    }

    public static void logError(@NonNull Context context, @NonNull String operation, @NonNull String message,
                                @Nullable Throwable cause) {
        // In this short form the fields hold only the category, the operation and, if given, the
        // exception's text.
        send(LogLevel.ERROR, operation, message, fields(operation, null, null, null, cause));
    }

    public static void logError(@NonNull Context context, @NonNull String operation, @NonNull String pushType,
                                @Nullable String pushProvider, @Nullable String token, @NonNull String message,
                                @Nullable Throwable cause) {
        Map<String, Object> fields = fields(operation, pushType, null, token, cause);
        // The provider is added after the base fields, so a null provider leaves the key out.
        putIfPresent(fields, "pushProvider", pushProvider);
        send(LogLevel.ERROR, operation, message, fields);
    }

    /**
     * A token that replaced {@code oldToken}, at INFO.
     */
    public static void logWithOldToken(@NonNull Context context, @NonNull String operation, @NonNull String pushType,
                                       @Nullable String userId, @Nullable String token, @NonNull String oldToken,
                                       @NonNull String message) {
        Map<String, Object> fields = fields(operation, pushType, userId, token, null);
        // The old token is put without the null check that the other values pass through.
        fields.put("oldToken", oldToken);
        send(LogLevel.INFO, operation, message, fields);
    }

    /**
     * {@code detailInfo}'s entries are added to the fields as they are.
     */
    public static void log(@NonNull Context context, @NonNull LogLevel level, @NonNull String operation,
                           @NonNull String pushType, @Nullable String userId, @Nullable String token,
                           @NonNull String message, @Nullable Throwable cause, @Nullable Map<String, Object> detailInfo) {
        Map<String, Object> fields = fields(operation, pushType, userId, token, cause);
        if (detailInfo != null) {
            for (Map.Entry<String, Object> entry : detailInfo.entrySet()) {
                // Base fields win. A detailInfo entry whose key is already set, such as "token" or
                // "category", is dropped instead of overwriting it. Detail values keep their own
                // type, while base fields are turned into strings.
                if (!fields.containsKey(entry.getKey())) {
                    fields.put(entry.getKey(), entry.getValue());
                }
            }
        }
        send(level, operation, message, fields);
    }

    @NonNull
    private static Map<String, Object> fields(@NonNull String operation, @Nullable String pushType,
                                              @Nullable String userId, @Nullable String token,
                                              @Nullable Throwable cause) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("category", "PushAudit");
        fields.put("operation", operation);
        putIfPresent(fields, "pushType", pushType);
        putIfPresent(fields, "userId", userId);
        putIfPresent(fields, "token", token);
        // The Throwable is stored through toString(), so the entry gets its class name and
        // message, not its stack trace.
        putIfPresent(fields, "exception", cause);
        return fields;
    }

    private static void putIfPresent(@NonNull Map<String, Object> fields, @NonNull String key, @Nullable Object value) {
        if (value != null) {
            // Storing toString() means the logger receives plain strings for these keys.
            fields.put(key, value.toString());
        }
    }

    private static void send(@NonNull LogLevel level, @NonNull String operation,
                             @NonNull String message, @NonNull Map<String, Object> fields) {
        // For operation "register" and message "done", the logged text is "[register] done".
        ToastLogger.getInstance().log(level, "[" + operation + "] " + message, fields);
    }
}
