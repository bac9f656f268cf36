/*
 * Carries one login provider's settings: its name, client id, debug flag and two maps of extra
 * settings, one for initialize and one for each login. Every field is final and set only in the
 * constructor, and toString prints them all.
 */
package com.pridalio.android.gamebase.base.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * How a login provider is set up: its name, the client id the console gives it, and extra
 * settings for its initialize and for each login.
 */
public class AuthProviderConfiguration {
    @NonNull
    private final String providerName;
    @Nullable
    private final String clientId;
    private final boolean debugMode;
    @Nullable
    private final Map<String, Object> additionalInfo;
    @Nullable
    private final Map<String, Object> loginAdditionalInfo;

    /**
     * The maps are stored as given, not copied, so later changes the caller makes to them show
     * through the getters; null maps stay null.
     */
    public AuthProviderConfiguration(@NonNull String providerName, @Nullable String clientId, boolean debugMode,
                                     @Nullable Map<String, Object> additionalInfo,
                                     @Nullable Map<String, Object> loginAdditionalInfo) {
        this.providerName = providerName;
        this.clientId = clientId;
        this.debugMode = debugMode;
        this.additionalInfo = additionalInfo;
        this.loginAdditionalInfo = loginAdditionalInfo;
    }

    @NonNull
    public String getProviderName() {
        return providerName;
    }

    @Nullable
    public String getClientId() {
        return clientId;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    @Nullable
    public Map<String, Object> getAdditionalInfo() {
        return additionalInfo;
    }

    @Nullable
    public Map<String, Object> getLoginAdditionalInfo() {
        return loginAdditionalInfo;
    }

    @NonNull
    @Override
    public String toString() {
        // Null fields print as "null", and the maps print through their own toString.
        return "AuthProviderConfiguration{providerName=" + providerName + ", clientId=" + clientId
                + ", debugMode=" + debugMode + ", additionalInfo=" + additionalInfo
                + ", loginAdditionalInfo=" + loginAdditionalInfo + "}";
    }
}
