/*
 * Describes one token removal for the shared PushApiRequest machinery. It supplies the HTTP
 * method, a URL naming the token and push type, and the result handed back when the server
 * answers.
 */
package com.pridalio.android.push.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.push.ttia.PushUrlBuilder;

import org.json.JSONObject;

/**
 * DELETEs a token of a push type from the server; the answer is the removed token.
 */
public final class UnregisterTokenRequest extends PushApiRequest<String> {
    @NonNull
    private final String pushType;
    @NonNull
    private final String token;

    public UnregisterTokenRequest(@NonNull String pushType, @NonNull String token) {
        this.pushType = pushType;
        this.token = token;
    }

    @NonNull
    @Override
    String getMethod() {
        return "DELETE";
    }

    @NonNull
    @Override
    String buildUrl(@NonNull String appKey, @NonNull ServiceZone zone) {
        // The token and push type travel in the URL that PushUrlBuilder builds for the given app
        // key and zone.
        return PushUrlBuilder.buildTokenUrl(appKey, token, pushType, zone);
    }

    @Override
    String parseResponse(@NonNull Context context, @NonNull JSONObject response) {
        // The response body is not read. The result is always the token this request was built
        // with, whatever the server returns.
        return token;
    }
}
