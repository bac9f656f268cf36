package com.pridalio.android.toastgb.iap.module;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.pridalio.android.toastgb.iap.ToastGbIapProductDetailsResponseListener;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchaseFlowParams;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchasesResponseListener;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchasesUpdatedListener;

/**
 * One store's billing, a plug-in that {@link IapModuleContainer} finds by class name. A module
 * answers every request through its listener, never inside the caller's frame. The result of
 * launchPurchaseFlow goes to the purchases-updated listener.
 */
public interface IapModule {
    /**
     * The broadcast a store sends when the app's purchases changed outside the app, for example
     * when a promotion code was redeemed in the store. The app then asks for its purchases again.
     */
    String ACTION_PURCHASES_UPDATED = "com.pridalio.android.toastgb.iap.action.PURCHASES_UPDATED";

    void setDebugMode(boolean debugMode);

    void setPurchasesUpdatedListener(@NonNull ToastGbIapPurchasesUpdatedListener listener);

    void initialize();

    /**
     * After this every request fails until initialize is called again.
     */
    void dispose();

    void requestProductDetails(@NonNull Activity activity, @NonNull ToastGbIapProductDetailsResponseListener listener);

    void launchPurchaseFlow(@NonNull Activity activity, @NonNull ToastGbIapPurchaseFlowParams params);

    /**
     * The paid consumable purchases that are not consumed yet.
     */
    void requestConsumablePurchases(@NonNull Activity activity, @NonNull ToastGbIapPurchasesResponseListener listener);

    /**
     * The paid purchases of products that are not consumable and are still active, such as
     * subscriptions.
     */
    void requestActivatedPurchases(@NonNull Activity activity, @NonNull ToastGbIapPurchasesResponseListener listener);
}
