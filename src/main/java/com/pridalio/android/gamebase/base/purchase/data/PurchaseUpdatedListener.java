package com.pridalio.android.gamebase.base.purchase.data;

import androidx.annotation.NonNull;

/**
 * Hears the purchase results that no request is waiting for.
 */
public interface PurchaseUpdatedListener {
    void onPurchaseUpdated(@NonNull String storeCode, @NonNull PurchasableResult purchasableResult);
}
