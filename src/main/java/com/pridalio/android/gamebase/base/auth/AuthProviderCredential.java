package com.pridalio.android.gamebase.base.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What a login provider hands back for the game's server to verify: the provider's access token,
 * or an authorization code to exchange for one.
 */
public class AuthProviderCredential {
    @NonNull
    private final String providerName;
    @Nullable
    private final String accessToken;
    @Nullable
    private final String authorizationCode;

    public AuthProviderCredential(@NonNull String providerName, @Nullable String accessToken, @Nullable String authorizationCode) {
        this.providerName = providerName;
        this.accessToken = accessToken;
        this.authorizationCode = authorizationCode;
    }

    @NonNull
    public String getProviderName() {
        return providerName;
    }

    @Nullable
    public String getAccessToken() {
        return accessToken;
    }

    @Nullable
    public String getAuthorizationCode() {
        return authorizationCode;
    }
}
