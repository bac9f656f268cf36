/*
 * Builds the auth service's "idPLogin" request from a login provider's configuration and
 * credential. The body names the app, the app key and the provider from the configuration, and
 * nests the credential's provider name, access token and authorization code under "credential".
 */
package com.pridalio.android.gamebase.auth.request;

import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.socket.SocketRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Logs in with a login provider's credential, which the game server verifies.
 */
public class IdpLoginRequest extends SocketRequest {
    public IdpLoginRequest(AuthProviderConfiguration configuration, AuthProviderCredential credential,
                           String appId, String appKey) {
        // The access token slot is null because no Gamebase login exists yet; the server checks
        // the credential instead.
        super(AuthRequests.SERVICE_NAME, "idPLogin", GamebaseSystemInfo.getInstance().getServerApiVersion(), appId,
                null, AuthRequests.TIMEOUT_SECONDS);
        // LinkedHashMap iterates in insertion order, so the nested fields appear in the order they
        // are put.
        Map<String, Object> credentialFields = new LinkedHashMap<>();
        credentialFields.put("providerName", credential.getProviderName());
        credentialFields.put("accessToken", credential.getAccessToken());
        credentialFields.put("authorizationCode", credential.getAuthorizationCode());
        putString("appId", appId);
        putString("appKey", appKey);
        // The top-level provider name comes from the configuration, while the one inside
        // "credential" comes from the credential itself.
        putString("providerName", configuration.getProviderName());
        putValue("credential", credentialFields);
    }
}
