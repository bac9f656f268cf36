/*
 * Holds immutable settings for ToastGbIap.initialize: a context, an app key, store codes and a
 * service zone, built through the nested Builder. The builder gathers store codes in a HashSet, so
 * duplicates collapse and insertion order is lost. build copies the set into a new ArrayList. The
 * zone defaults to REAL, and build checks the app key with Validate.notNullOrEmpty before
 * constructing anything.
 */
package com.pridalio.android.toastgb.iap;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.util.Validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ToastGbIapConfiguration {
    @NonNull
    private final Context mContext;
    @NonNull
    private final String mAppKey;
    /**
     * getStoreCodes returns this list itself rather than a copy, so callers share it.
     */
    @NonNull
    private final List<String> mStoreCodes;
    @NonNull
    private final ToastGbServiceZone mServiceZone;

    /**
     * Private, so instances come only from Builder.build.
     */
    private ToastGbIapConfiguration(@NonNull Context context, @NonNull String appKey, @NonNull List<String> storeCodes, @NonNull ToastGbServiceZone serviceZone) {
        mContext = context;
        mAppKey = appKey;
        mStoreCodes = storeCodes;
        mServiceZone = serviceZone;
    }

    @NonNull
    public Context getContext() {
        return mContext;
    }

    @NonNull
    public String getAppKey() {
        return mAppKey;
    }

    @NonNull
    public List<String> getStoreCodes() {
        return mStoreCodes;
    }

    @NonNull
    public ToastGbServiceZone getServiceZone() {
        return mServiceZone;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    public static class Builder {
        @NonNull
        private final Context mContext;
        @NonNull
        private final Set<String> mStoreCodes;
        @NonNull
        private ToastGbServiceZone mServiceZone;
        @Nullable
        private String mAppKey;

        private Builder(@NonNull Context context) {
            mContext = context;
            // The store-code set may stay empty; build does not check for that.
            mStoreCodes = new HashSet<>();
            mServiceZone = ToastGbServiceZone.REAL;
        }

        @NonNull
        public Builder setAppKey(@NonNull String appKey) {
            mAppKey = appKey;
            return this;
        }

        @NonNull
        public Builder addStore(@NonNull String storeCode) {
            // Adding the same code twice keeps one entry. Codes that differ only in case, such as
            // "A" and "a", stay as separate entries, because HashSet compares with equals.
            mStoreCodes.add(storeCode);
            return this;
        }

        @NonNull
        public Builder addStores(@NonNull List<String> storeCodes) {
            mStoreCodes.addAll(storeCodes);
            return this;
        }

        @NonNull
        public Builder setServiceZone(@NonNull ToastGbServiceZone serviceZone) {
            mServiceZone = serviceZone;
            return this;
        }

        @NonNull
        public ToastGbIapConfiguration build() {
            Validate.notNullOrEmpty(mAppKey, "App key cannot be null or empty.");
            // Example: addStore("A") then addStores([B, A]) gives a two-element list in HashSet
            // iteration order. Each build copies into a fresh list, so later builder calls leave
            // earlier configurations unchanged.
            return new ToastGbIapConfiguration(mContext, mAppKey, new ArrayList<>(mStoreCodes), mServiceZone);
        }
    }
}
