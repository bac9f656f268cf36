package com.pridalio.android.gamebase;

import androidx.annotation.NonNull;

/**
 * What the game gives Gamebase.initialize: its app id and app key from the console, its own
 * version and the store it is sold in.
 */
public class GamebaseConfiguration {
    public static final String SERVER_API_VERSION = "v1.4.0";

    @NonNull
    private final String appId;
    @NonNull
    private final String appKey;
    @NonNull
    private final String appVersion;
    @NonNull
    private final String storeCode;

    public GamebaseConfiguration(@NonNull String appId, @NonNull String appKey, @NonNull String appVersion, @NonNull String storeCode) {
        this.appId = appId;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.storeCode = storeCode;
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getAppKey() {
        return appKey;
    }

    @NonNull
    public String getAppVersion() {
        return appVersion;
    }

    @NonNull
    public String getServerApiVersion() {
        return SERVER_API_VERSION;
    }

    @NonNull
    public String getStoreCode() {
        return storeCode;
    }
}
