/*
 * Base of the requests sent to the server. A subclass fixes the header values in its constructor
 * and adds parameters. toJsonString then wraps both into one frame under the transaction id the
 * caller chooses.
 */
package com.pridalio.android.gamebase.socket;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.JsonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the game's server: a header naming the service and API, and the parameters that
 * each request type puts.
 */
public abstract class SocketRequest {
    private final String serviceName;
    private final String apiId;
    @Nullable
    private final String apiVersion;
    @Nullable
    private final String appId;
    @Nullable
    private final String accessToken;
    private final int timeoutSeconds;
    /**
     * LinkedHashMap keeps the parameters in the order the subclass put them. Putting a key again
     * replaces its value but keeps its first position.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    protected SocketRequest(@NonNull String serviceName, @NonNull String apiId, @Nullable String apiVersion,
                            @Nullable String appId, @Nullable String accessToken, int timeoutSeconds) {
        this.serviceName = serviceName;
        this.apiId = apiId;
        this.apiVersion = apiVersion;
        this.appId = appId;
        this.accessToken = accessToken;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Stores the value unchanged, null included, exactly like putValue. Both methods write into
     * the one parameters map.
     */
    protected void putString(@NonNull String key, @Nullable String value) {
        parameters.put(key, value);
    }

    protected void putValue(@NonNull String key, @Nullable Object value) {
        parameters.put(key, value);
    }

    @NonNull
    public String getApiId() {
        return apiId;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * The frame sent for this request under the given transaction id. Null header values are left
     * out.
     */
    @NonNull
    public String toJsonString(@NonNull String transactionId) {
        // A fresh header map is built on each call, so the same request can be written under
        // several transaction ids. Each frame then differs only in transactionId.
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("transactionId", transactionId);
        header.put("serviceName", serviceName);
        header.put("apiId", apiId);
        header.put("serviceVersion", apiVersion);
        header.put("appId", appId);
        header.put("accessToken", accessToken);
        // The resulting frame has the shape {"header":{"transactionId":…, "serviceName":…,
        // …},"parameters":{…}}, with the keys in the order they are put here.
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("header", header);
        frame.put("parameters", parameters);
        return JsonUtil.toJSONString(frame);
    }
}
