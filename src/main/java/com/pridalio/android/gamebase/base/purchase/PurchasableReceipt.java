package com.pridalio.android.gamebase.base.purchase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * A paid purchase. paymentSeq is what the game server completes; toJsonString gives the fields
 * by these names.
 */
public class PurchasableReceipt extends ValueObject {
    @NonNull
    private final String paymentSeq;
    @Nullable
    private final String purchaseType;
    private final long purchaseTime;
    @NonNull
    private final String productId;

    public PurchasableReceipt(@NonNull String paymentSeq, @Nullable String purchaseType, long purchaseTime,
                              @NonNull String productId) {
        this.paymentSeq = paymentSeq;
        this.purchaseType = purchaseType;
        this.purchaseTime = purchaseTime;
        this.productId = productId;
    }

    @NonNull
    public String getPaymentSeq() {
        return paymentSeq;
    }

    /**
     * For example "Promo" for a promotion code redeemed in the store.
     */
    @Nullable
    public String getPurchaseType() {
        return purchaseType;
    }

    /**
     * Epoch milliseconds.
     */
    public long getPurchaseTime() {
        return purchaseTime;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }
}
