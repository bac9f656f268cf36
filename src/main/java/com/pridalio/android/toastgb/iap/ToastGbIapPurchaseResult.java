/*
 * Adds an optional purchase to the base store result. The two factories set the pairing: a success
 * carries code OK and the purchase, and a failure carries the caller's code and no purchase.
 */
package com.pridalio.android.toastgb.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Outcome of one purchase: a success carries the purchase, a failure carries none.
 */
public class ToastGbIapPurchaseResult extends ToastGbIapResult {
    @Nullable
    private final ToastGbIapPurchase mPurchase;

    /**
     * Private, so results come only from newSuccess and newFailure.
     */
    private ToastGbIapPurchaseResult(int code, @NonNull String message, @Nullable ToastGbIapPurchase purchase) {
        super(code, message);
        mPurchase = purchase;
    }

    @NonNull
    public static ToastGbIapPurchaseResult newSuccess(@NonNull ToastGbIapPurchase purchase) {
        return new ToastGbIapPurchaseResult(OK, "Success.", purchase);
    }

    @NonNull
    public static ToastGbIapPurchaseResult newFailure(int code, @NonNull String message) {
        // The caller picks the code, for example USER_CANCELED (1), and getPurchase then returns
        // null.
        return new ToastGbIapPurchaseResult(code, message, null);
    }

    @Nullable
    public ToastGbIapPurchase getPurchase() {
        return mPurchase;
    }
}
