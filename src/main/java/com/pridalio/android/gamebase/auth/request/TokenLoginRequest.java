/*
 * Builds the auth service's "tokenLogin" request, which logs in again with an access token from an
 * earlier login. The token goes in the body along with the app, app key, provider and optional
 * extra info.
 */
package com.pridalio.android.gamebase.auth.request;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.socket.SocketRequest;

import java.util.Map;

/**
 * Logs in again with the access token of an earlier login.
 */
public class TokenLoginRequest extends SocketRequest {
    public TokenLoginRequest(String providerName, String accessToken, @Nullable Map<String, Object> additionalInfo,
                             String appId, String appKey) {
        // Null access token slot, as with the provider login: the token is sent as a body field.
        super(AuthRequests.SERVICE_NAME, "tokenLogin", GamebaseSystemInfo.getInstance().getServerApiVersion(), appId,
                null, AuthRequests.TIMEOUT_SECONDS);
        putString("appId", appId);
        putString("appKey", appKey);
        putString("providerName", providerName);
        putString("accessToken", accessToken);
        // additionalInfo may be null and is passed as it is.
        putValue("additionalInfo", additionalInfo);
    }
}
