package com.pridalio.android.toastgb.iap;

import androidx.annotation.NonNull;

/**
 * Hears the purchase results that no launched purchase is waiting for, one at a time.
 */
public interface ToastGbIapPurchaseUpdatedListener {
    void onPurchaseUpdated(@NonNull String storeCode, @NonNull ToastGbIapPurchaseResult result);
}
