/*
 * Immutable carrier of the product id for a purchase. Instances are made only through the Builder,
 * which collects the id and passes it in when build() is called.
 */
package com.pridalio.android.toastgb.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What ToastGbIap.purchase buys.
 */
public class ToastGbIapPurchaseFlowParams {
    @NonNull
    private final String mProductId;

    /**
     * Private, so instances come only from Builder.build().
     */
    private ToastGbIapPurchaseFlowParams(@NonNull String productId) {
        mProductId = productId;
    }

    @NonNull
    public String getProductId() {
        return mProductId;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        @Nullable
        private String mProductId;

        private Builder() {
        }

        @NonNull
        public Builder setProductId(@NonNull String productId) {
            // Calling this again replaces the earlier id, and the builder is returned so calls can
            // be chained.
            mProductId = productId;
            return this;
        }

        @NonNull
        public ToastGbIapPurchaseFlowParams build() {
            // Each build() makes a new instance from the current id, so one builder can produce
            // several params.
            return new ToastGbIapPurchaseFlowParams(mProductId);
        }
    }
}
