/*
 * Holds the user's three push consents as immutable flags built through Builder. The notification
 * consent is fixed when the builder is made, and the two advertisement consents stay false until
 * their setters are called.
 */
package com.pridalio.android.push;

import androidx.annotation.NonNull;

/**
 * The user's consent to receive pushes: notifications, advertisements, and advertisements at
 * night.
 */
public final class ToastPushAgreement {
    private final boolean allowNotifications;
    private final boolean allowAdvertisements;
    private final boolean allowNightAdvertisements;

    /**
     * Copies the builder's values, so setter calls made on the same builder afterwards do not
     * change an agreement already built.
     */
    private ToastPushAgreement(@NonNull Builder builder) {
        this.allowNotifications = builder.allowNotifications;
        this.allowAdvertisements = builder.allowAdvertisements;
        this.allowNightAdvertisements = builder.allowNightAdvertisements;
    }

    @NonNull
    public static Builder newBuilder(boolean allowNotifications) {
        return new Builder(allowNotifications);
    }

    /**
     * Used when the user gave no agreement: notifications yes, advertisements no.
     */
    @NonNull
    public static ToastPushAgreement defaultAgreement() {
        return newBuilder(true).build();
    }

    public boolean isAllowNotifications() {
        return allowNotifications;
    }

    public boolean isAllowAdvertisements() {
        return allowAdvertisements;
    }

    public boolean isAllowNightAdvertisements() {
        return allowNightAdvertisements;
    }

    @NonNull
    @Override
    public String toString() {
        return "ToastPushAgreement{allowNotifications=" + allowNotifications
                + ", allowAdvertisements=" + allowAdvertisements
                + ", allowNightAdvertisements=" + allowNightAdvertisements + "}";
    }

    public static final class Builder {
        /**
         * Final, so the notification consent chosen in newBuilder cannot be changed through the
         * builder.
         */
        private final boolean allowNotifications;
        private boolean allowAdvertisements;
        /**
         * Both advertisement flags start false, the Java default for an unset boolean field.
         */
        private boolean allowNightAdvertisements;

        private Builder(boolean allowNotifications) {
            this.allowNotifications = allowNotifications;
        }

        @NonNull
        public Builder setAllowAdvertisements(boolean allowAdvertisements) {
            this.allowAdvertisements = allowAdvertisements;
            return this;
        }

        @NonNull
        public Builder setAllowNightAdvertisements(boolean allowNightAdvertisements) {
            this.allowNightAdvertisements = allowNightAdvertisements;
            return this;
        }

        @NonNull
        public ToastPushAgreement build() {
            // Each call builds a new agreement from the builder's current values, so one builder
            // can yield several agreements.
            return new ToastPushAgreement(this);
        }
    }
}
