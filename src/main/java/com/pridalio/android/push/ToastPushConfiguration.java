/*
 * Holds the settings push initialization needs, gathered by Builder. The context and app key are
 * required when the builder is made, the zone starts as ServiceZone.REAL, and country and language
 * start as the default Locale's values at that moment. A built configuration is an immutable copy
 * of the builder's fields at build time.
 */
package com.pridalio.android.push;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ServiceZone;

import java.util.Locale;

/**
 * What {@link ToastPush#initialize(String, ToastPushConfiguration)} needs: the app key, the
 * server zone and the user's country and language (by default the device locale's).
 */
public final class ToastPushConfiguration {
    private final Context context;
    private final String appKey;
    private final ServiceZone serviceZone;
    private final String country;
    private final String language;

    private ToastPushConfiguration(@NonNull Builder builder) {
        this.context = builder.context;
        this.appKey = builder.appKey;
        this.serviceZone = builder.serviceZone;
        this.country = builder.country;
        this.language = builder.language;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public String getAppKey() {
        return appKey;
    }

    @Nullable
    public ServiceZone getServiceZone() {
        return serviceZone;
    }

    @NonNull
    public String getCountry() {
        return country;
    }

    @NonNull
    public String getLanguage() {
        return language;
    }

    /**
     * A null country or language keeps the device locale's.
     */
    public static final class Builder {
        private final Context context;
        private final String appKey;
        /**
         * setServiceZone(null) replaces this default with null, which is why getServiceZone is
         * nullable while country and language are not.
         */
        private ServiceZone serviceZone = ServiceZone.REAL;
        /**
         * Read from Locale.getDefault() once, when the builder is made, so a later locale change
         * is not reflected; e.g. a device set to Korean in Korea gives country "KR" and language
         * "ko".
         */
        private String country = Locale.getDefault().getCountry();
        private String language = Locale.getDefault().getLanguage();

        public Builder(@NonNull Context context, @NonNull String appKey) {
            this.context = context;
            this.appKey = appKey;
        }

        @NonNull
        public Builder setServiceZone(@Nullable ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        @NonNull
        public Builder setCountry(@Nullable String country) {
            // A null keeps the value already held, which may be an earlier non-null setting rather
            // than the locale's.
            this.country = country != null ? country : this.country;
            return this;
        }

        @NonNull
        public Builder setLanguage(@Nullable String language) {
            this.language = language != null ? language : this.language;
            return this;
        }

        @NonNull
        public ToastPushConfiguration build() {
            return new ToastPushConfiguration(this);
        }
    }
}
