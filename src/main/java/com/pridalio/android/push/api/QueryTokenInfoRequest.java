/*
 * Asks the server for one token's stored record. All the query's input travels in the URL, built
 * from app key, token, push type and zone, so no body is sent, and the token object of a
 * successful reply becomes a TokenInfo.
 */
package com.pridalio.android.push.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.push.TokenInfo;
import com.pridalio.android.push.ttia.PushUrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GETs what the server keeps for a token of a push type.
 */
public final class QueryTokenInfoRequest extends PushApiRequest<TokenInfo> {
    @NonNull
    private final String token;
    @NonNull
    private final String pushType;

    public QueryTokenInfoRequest(@NonNull String token, @NonNull String pushType) {
        this.token = token;
        this.pushType = pushType;
    }

    @NonNull
    @Override
    String getMethod() {
        return "GET";
    }

    @NonNull
    @Override
    String buildUrl(@NonNull String appKey, @NonNull ServiceZone zone) {
        return PushUrlBuilder.buildTokenUrl(appKey, token, pushType, zone);
    }

    @Override
    TokenInfo parseResponse(@NonNull Context context, @NonNull JSONObject response) throws JSONException {
        // A reply without a token object throws JSONException here, which the client reports as a
        // failure.
        return new TokenInfo(response.getJSONObject("token"));
    }
}
