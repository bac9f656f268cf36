package com.pridalio.android.gamebase.purchase.listener;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;

/**
 * Hears every purchase the game makes, failures included.
 */
public interface PurchaseEventListener extends PurchaseListener {
    /**
     * @param timestamp     the purchase time in epoch milliseconds, null without a receipt
     * @param transactionId the receipt's payment sequence, null without a receipt
     * @param exception     null on success
     */
    void onPurchase(@Nullable String productId, @Nullable String storeCode, @Nullable Long timestamp,
                    @Nullable String transactionId, @Nullable PurchasableReceipt receipt,
                    @Nullable GamebaseException exception);
}
