package com.pridalio.android.gamebase.base.purchase;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.purchase.data.PurchaseUpdatedListener;

import java.util.List;
import java.util.Map;

/**
 * The store purchases of Gamebase, served by an optional module (see PurchaseProvider). Each
 * request answers once through its callback, with data or with an exception.
 */
public interface GamebaseToastPurchasable {
    /**
     * Blocks until the store modules are initialized; returns null on success and the error
     * otherwise.
     */
    @Nullable
    GamebaseException initialize(@NonNull Context context, @NonNull GamebaseToastIapConfiguration configuration);

    /**
     * Hears the purchase results that no request is waiting for.
     */
    void setPurchaseUpdateListener(@Nullable PurchaseUpdatedListener listener);

    void requestProductDetails(@NonNull Activity activity, @NonNull String storeCode, @NonNull ProductDetailsCallback callback);

    /**
     * Buys the product named by productId. A purchase made while another
     * one is still in flight fails with an exception whose cause is the store's in-progress
     * exception.
     */
    void purchase(@NonNull Activity activity, @NonNull String storeCode, @Nullable Long itemSeq, @Nullable String productId,
                  @Nullable Map<String, Object> additionalInfo, @NonNull PurchaseCallback callback);

    void requestConsumablePurchases(@NonNull Activity activity, @NonNull String storeCode, @NonNull PurchasesCallback callback);

    void requestActivatedPurchases(@NonNull Activity activity, @NonNull String storeCode, @NonNull PurchasesCallback callback);

    interface ProductDetailsCallback {
        /**
         * @param storeCode the store that answered
         */
        void onCallback(@Nullable List<PurchasableItem> items, @NonNull String storeCode, @Nullable GamebaseException exception);
    }

    interface PurchaseCallback {
        void onCallback(@Nullable PurchasableReceipt receipt, @Nullable GamebaseException exception);
    }

    interface PurchasesCallback {
        void onCallback(@Nullable List<PurchasableReceipt> purchases, @Nullable GamebaseException exception);
    }
}
