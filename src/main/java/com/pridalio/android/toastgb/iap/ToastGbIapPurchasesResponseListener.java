package com.pridalio.android.toastgb.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Hears the purchases a store holds for the app; the list is null when the result is a failure.
 */
public interface ToastGbIapPurchasesResponseListener {
    void onPurchasesResponse(@NonNull ToastGbIapResult result, @Nullable List<ToastGbIapPurchase> purchases);
}
