package com.pridalio.android.toastgb.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A paid purchase as the store reports it. The payment sequence is the store's id of the payment;
 * the purchase type is, for example, "Promo" for a promotion code redeemed in the store.
 */
public class ToastGbIapPurchase {
    @NonNull
    private final String mProductId;
    @NonNull
    private final String mPaymentSeq;
    private final long mPurchaseTime;
    @Nullable
    private final String mPurchaseType;

    public ToastGbIapPurchase(@NonNull String productId, @NonNull String paymentSeq, long purchaseTime,
                              @Nullable String purchaseType) {
        mProductId = productId;
        mPaymentSeq = paymentSeq;
        mPurchaseTime = purchaseTime;
        mPurchaseType = purchaseType;
    }

    @NonNull
    public String getProductId() {
        return mProductId;
    }

    @NonNull
    public String getPaymentSeq() {
        return mPaymentSeq;
    }

    /**
     * Epoch milliseconds.
     */
    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    @Nullable
    public String getPurchaseType() {
        return mPurchaseType;
    }
}
