package com.pridalio.android.gamebase.purchase.listener;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;

/**
 * Hears each paid purchase that the store still holds (not consumed or still active).
 */
public interface PurchaseReceiptListener extends PurchaseListener {
    void onPurchaseReceipt(@NonNull String storeCode, @NonNull PurchasableReceipt purchasableReceipt);
}
