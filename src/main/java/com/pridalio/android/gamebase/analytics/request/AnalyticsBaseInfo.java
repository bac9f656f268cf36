/*
 * Carries the identity fields sent with analytics requests: the app id and server API version are
 * fixed at construction, while the user id, access token and member id start as null and are set
 * once a user logs in.
 */
package com.pridalio.android.gamebase.analytics.request;

import androidx.annotation.Nullable;

/**
 * What every analytics request carries: the app, the server API version, and the logged-in user
 * once there is one.
 */
public class AnalyticsBaseInfo {
    @Nullable
    private final String appId;
    @Nullable
    private final String apiVersion;
    /**
     * Null until a login sets it; setting null clears it again.
     */
    @Nullable
    private String userId;
    @Nullable
    private String accessToken;
    @Nullable
    private String memberId;

    public AnalyticsBaseInfo(@Nullable String appId, @Nullable String appVersion, @Nullable String serverApiVersion) {
        this.appId = appId;
        this.apiVersion = serverApiVersion;
    }

    @Nullable
    public String getAppId() {
        return appId;
    }

    @Nullable
    public String getApiVersion() {
        return apiVersion;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    public void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    @Nullable
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(@Nullable String accessToken) {
        this.accessToken = accessToken;
    }

    public void setMemberId(@Nullable String memberId) {
        this.memberId = memberId;
    }
}
