/*
 * Read-only view of the launching response. The lookup getters return null instead of throwing
 * when a section or a key is missing.
 */
package com.pridalio.android.gamebase.launching.data;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.Map;

/**
 * What the server tells the app at launch: the service status, the client id of each login
 * provider, the IAP app key and the internal report's settings.
 */
public class LaunchingInfo extends ValueObject {
    private LaunchingStatus status;
    private Map<String, Map<String, String>> idP;
    private Map<String, String> iap;
    private InternalReport internalReport;

    public LaunchingStatus getStatus() {
        return status;
    }

    @Nullable
    public String getIdPClientId(String providerName) {
        // idP maps a provider name to that provider's settings. For example, getIdPClientId("x")
        // reads idP["x"]["clientId"] and yields null if idP, the "x" entry or its clientId is
        // missing.
        Map<String, String> provider = idP == null ? null : idP.get(providerName);
        return provider == null ? null : provider.get("clientId");
    }

    @Nullable
    public String getIapAppKey() {
        // Same null-tolerant lookup, for the appKey entry of the iap section.
        return iap == null ? null : iap.get("appKey");
    }

    @Nullable
    public InternalReport getInternalReport() {
        return internalReport;
    }

    /**
     * Settings of the internal report. Each getter returns the stored value as it is, so the
     * strings may be null and active is false while unset.
     */
    public static class InternalReport extends ValueObject {
        private boolean active;
        private String appKey;
        private String version;
        private String logLevel;

        public boolean isActive() {
            return active;
        }

        public String getAppKey() {
            return appKey;
        }

        public String getVersion() {
            return version;
        }

        public String getLogLevel() {
            return logLevel;
        }
    }
}
