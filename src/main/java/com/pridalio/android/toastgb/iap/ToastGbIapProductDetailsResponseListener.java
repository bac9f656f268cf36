package com.pridalio.android.toastgb.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Hears the products of a store; the list is null when the result is a failure.
 */
public interface ToastGbIapProductDetailsResponseListener {
    void onProductDetailsResponse(@NonNull ToastGbIapResult result, @Nullable List<ToastGbIapProductDetails> productDetailsList);
}
