/*
 * Holds the store code and IAP app key as an immutable pair; both are required and fixed at
 * construction, and toString prints both.
 */
package com.pridalio.android.gamebase.base.purchase;

import androidx.annotation.NonNull;

/**
 * The store and IAP app key the game's purchases go through.
 */
public class GamebaseToastIapConfiguration {
    @NonNull
    private final String storeCode;
    @NonNull
    private final String appKey;

    /**
     * No null check is made here, because the NonNull annotations only guide callers and lint.
     */
    public GamebaseToastIapConfiguration(@NonNull String storeCode, @NonNull String appKey) {
        this.storeCode = storeCode;
        this.appKey = appKey;
    }

    @NonNull
    public String getStoreCode() {
        return storeCode;
    }

    @NonNull
    public String getAppKey() {
        return appKey;
    }

    @NonNull
    @Override
    public String toString() {
        return "GamebaseToastIapConfiguration{storeCode=" + storeCode + ", appKey=" + appKey + "}";
    }
}
