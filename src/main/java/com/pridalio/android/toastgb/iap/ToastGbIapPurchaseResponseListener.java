package com.pridalio.android.toastgb.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Hears the result of the purchase that ToastGbIap.purchase launched.
 */
public interface ToastGbIapPurchaseResponseListener {
    void onPurchaseResponse(@NonNull String storeCode, @NonNull ToastGbIapPurchaseResult result, @Nullable ToastGbIapPurchase purchase);
}
