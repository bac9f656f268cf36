package com.pridalio.android.toastgb.iap;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * How a store module reports purchase results. The list must be mutable: the listener may remove
 * the results it has handled.
 */
public interface ToastGbIapPurchasesUpdatedListener {
    void onPurchasesUpdated(@NonNull String storeCode, @NonNull List<ToastGbIapPurchaseResult> purchases);
}
