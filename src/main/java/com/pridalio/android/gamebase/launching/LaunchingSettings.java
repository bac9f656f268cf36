package com.pridalio.android.gamebase.launching;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * What every launching request carries besides the app id: the wrap number of a repackaged app,
 * the request time and the device's parameters.
 */
public final class LaunchingSettings {
    @Nullable
    private final String wrapNo;
    private final long timestamp;
    @NonNull
    private final Map<String, Object> requestParameter;

    public LaunchingSettings(@Nullable String wrapNo, long timestamp, @NonNull Map<String, Object> requestParameter) {
        this.wrapNo = wrapNo;
        this.timestamp = timestamp;
        this.requestParameter = requestParameter;
    }

    @Nullable
    public String getWrapNo() {
        return wrapNo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    public Map<String, Object> getRequestParameter() {
        return requestParameter;
    }
}
