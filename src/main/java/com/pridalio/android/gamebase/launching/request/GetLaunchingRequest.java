/*
 * Builds the launching service's requests. The public constructor fixes the API id to
 * getLaunching, and the protected one lets a subclass send the same parameters under another API
 * id.
 */
package com.pridalio.android.gamebase.launching.request;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.socket.SocketRequest;

import java.util.Map;

/**
 * Asks the server for the whole launching info of the app.
 */
public class GetLaunchingRequest extends SocketRequest {
    /**
     * The timeout in seconds that every launching request hands to SocketRequest.
     */
    private static final int TIMEOUT_SECONDS = 10;

    public GetLaunchingRequest(@Nullable String wrapNo, long timestamp, @Nullable String serverApiVersion,
                               @Nullable String appId, @Nullable Map<String, Object> requestParameter) {
        this("getLaunching", wrapNo, timestamp, serverApiVersion, appId, requestParameter);
    }

    protected GetLaunchingRequest(String apiId, @Nullable String wrapNo, long timestamp, @Nullable String serverApiVersion,
                                  @Nullable String appId, @Nullable Map<String, Object> requestParameter) {
        // The access token is passed as null, so the header's accessToken is always null for these
        // requests.
        super("launching", apiId, serverApiVersion, appId, null, TIMEOUT_SECONDS);
        // appId goes out twice: in the header through super and here among the parameters. Null
        // values are put as well.
        putString("appId", appId);
        putString("wrapNo", wrapNo);
        putValue("timestamp", timestamp);
        putValue("requestParameter", requestParameter);
    }
}
