package com.pridalio.android.gamebase.launching.request;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Asks the server for the launching status only; it carries the same fields as the full request.
 */
public class GetLaunchingStatusRequest extends GetLaunchingRequest {
    public GetLaunchingStatusRequest(@Nullable String wrapNo, long timestamp, @Nullable String serverApiVersion,
                                     @Nullable String appId, @Nullable Map<String, Object> requestParameter) {
        super("getLaunchingStatus", wrapNo, timestamp, serverApiVersion, appId, requestParameter);
    }
}
