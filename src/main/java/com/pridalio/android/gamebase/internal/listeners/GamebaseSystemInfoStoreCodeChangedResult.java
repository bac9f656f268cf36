package com.pridalio.android.gamebase.internal.listeners;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class GamebaseSystemInfoStoreCodeChangedResult {
    @Nullable
    private final String oldStoreCode;
    @NonNull
    private final String newStoreCode;

    public GamebaseSystemInfoStoreCodeChangedResult(@Nullable String oldStoreCode, @NonNull String newStoreCode) {
        this.oldStoreCode = oldStoreCode;
        this.newStoreCode = newStoreCode;
    }

    @NonNull
    public String getNewStoreCode() {
        return newStoreCode;
    }

    @NonNull
    @Override
    public String toString() {
        return "StoreCodeChanged{" + oldStoreCode + " -> " + newStoreCode + "}";
    }
}
