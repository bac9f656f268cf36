package com.pridalio.android.toastgb.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A paid purchase as the store reports it. The payment sequence is the store's id of the payment;
 * the product sequence is the IAP console's id of the product.
 */
public class ToastGbIapPurchase {
    private final long mProductSeq;
    @NonNull
    private final String mProductId;
    @NonNull
    private final String mPaymentSeq;
    @NonNull
    private final String mPurchaseToken;
    private final long mPurchaseTime;
    @Nullable
    private final String mPurchaseType;
    private final double mPrice;
    @Nullable
    private final String mCurrency;

    public ToastGbIapPurchase(long productSeq, @NonNull String productId, @NonNull String paymentSeq,
                              @NonNull String purchaseToken, long purchaseTime, @Nullable String purchaseType,
                              double price, @Nullable String currency) {
        mProductSeq = productSeq;
        mProductId = productId;
        mPaymentSeq = paymentSeq;
        mPurchaseToken = purchaseToken;
        mPurchaseTime = purchaseTime;
        mPurchaseType = purchaseType;
        mPrice = price;
        mCurrency = currency;
    }

    public long getProductSeq() {
        return mProductSeq;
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
     * The receipt that proves the payment to the IAP server.
     */
    @NonNull
    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    /**
     * Epoch milliseconds.
     */
    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    /**
     * How the purchase was made, for example "Promo" for a promotion code redeemed in the store.
     */
    @Nullable
    public String getPurchaseType() {
        return mPurchaseType;
    }

    public double getPrice() {
        return mPrice;
    }

    @Nullable
    public String getCurrency() {
        return mCurrency;
    }

    @NonNull
    @Override
    public String toString() {
        return "ToastGbIapPurchase{productSeq=" + mProductSeq + ", productId=" + mProductId + ", paymentSeq=" + mPaymentSeq
                + ", purchaseTime=" + mPurchaseTime + ", purchaseType=" + mPurchaseType + ", price=" + mPrice
                + ", currency=" + mCurrency + "}";
    }
}
