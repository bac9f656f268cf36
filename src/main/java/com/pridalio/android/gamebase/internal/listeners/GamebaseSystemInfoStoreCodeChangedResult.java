/*
 * Immutable holder of one non-null store code, fixed at construction. A GamebaseSystemInfoListener
 * result of this type reports a store-code change.
 */
package com.pridalio.android.gamebase.internal.listeners;

import androidx.annotation.NonNull;

public final class GamebaseSystemInfoStoreCodeChangedResult {
    @NonNull
    private final String newStoreCode;

    public GamebaseSystemInfoStoreCodeChangedResult(@NonNull String newStoreCode) {
        this.newStoreCode = newStoreCode;
    }

    @NonNull
    public String getNewStoreCode() {
        return newStoreCode;
    }
}
