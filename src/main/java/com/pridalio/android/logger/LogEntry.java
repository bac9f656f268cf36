package com.pridalio.android.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One log as the logger sends it: the app key it belongs to, its level, its message and its
 * fields (copied when the entry is made).
 */
public final class LogEntry {
    @NonNull
    private final String appKey;
    @NonNull
    private final LogLevel level;
    @NonNull
    private final String message;
    @NonNull
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final long createTime;

    LogEntry(@NonNull String appKey, @NonNull LogLevel level, @Nullable String message,
             @Nullable Map<String, ?> fields, long createTime) {
        this.appKey = appKey;
        this.level = level;
        this.message = message == null ? "" : message;
        if (fields != null) {
            this.fields.putAll(fields);
        }
        this.createTime = createTime;
    }

    /**
     * The fields sit at the top level beside the four keys of the log, which win on a clash;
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
        return json.put("appKey", appKey).put("logLevel", level.name()).put("body", message).put("createTime", createTime);
    }

    @NonNull
    @Override
    public String toString() {
        return "LogEntry{appKey=" + appKey + ", level=" + level + ", message=" + message
                + ", fields=" + fields.keySet() + "}";
    }
}
