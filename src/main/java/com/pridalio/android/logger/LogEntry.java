package com.pridalio.android.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One log as the logger sends it: the app key it belongs to, its level, its message and its
 * fields. The fields are copied when the entry is made, so later changes to the caller's map do not
 * reach it.
 */
public final class LogEntry {
    /** JSON key of the app key the collector files the log under. */
    public static final String KEY_APP_KEY = "appKey";
    public static final String KEY_LOG_LEVEL = "logLevel";
    public static final String KEY_BODY = "body";
    public static final String KEY_CREATE_TIME = "createTime";

    @NonNull
    private final String appKey;
    @NonNull
    private final LogLevel level;
    @NonNull
    private final String message;
    @NonNull
    private final Map<String, Object> fields;
    private final long createTime;

    LogEntry(@NonNull String appKey,
             @NonNull LogLevel level,
             @Nullable String message,
             @Nullable Map<String, ?> fields,
             long createTime) {
        this.appKey = appKey;
        this.level = level;
        this.message = message == null ? "" : message;
        Map<String, Object> copy = new LinkedHashMap<>();
        if (fields != null) {
            copy.putAll(fields);
        }
        this.fields = Collections.unmodifiableMap(copy);
        this.createTime = createTime;
    }

    @NonNull
    public String getAppKey() {
        return appKey;
    }

    @NonNull
    public LogLevel getLevel() {
        return level;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public Map<String, Object> getFields() {
        return fields;
    }

    /**
     * The fields sit at the top level beside the four keys above; on a clash those keys win, and
     * fields whose value is null are left out.
     */
    @NonNull
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getKey() != null && field.getValue() != null) {
                json.put(field.getKey(), JSONObject.wrap(field.getValue()));
            }
        }
        json.put(KEY_APP_KEY, appKey);
        json.put(KEY_LOG_LEVEL, level.name());
        json.put(KEY_BODY, message);
        json.put(KEY_CREATE_TIME, createTime);
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return "LogEntry{appKey=" + appKey + ", level=" + level + ", message=" + message
                + ", fields=" + fields.keySet() + "}";
    }
}
