/*
 * Stands in for the store's billing module: the IapModule of store code "GG", which
 * IapModuleContainer finds by its class name. It sells the items of the IAP console
 * (console.json, "iap") to the app whose IAP app key is the console's. A purchase is answered
 * unpaid (a failed result, USER_CANCELED) unless a test's own call to payNextPurchase() made it
 * pay. Paid purchases wait, as not consumed, until reset(). sendPromoPurchase(...) plays a
 * promotion code redeemed in the store while the app runs: a waiting "Promo" purchase, reported to
 * the module's purchases-updated listener, and the store's purchases-updated broadcast. Answers
 * come on the main thread, never inside the caller's frame.
 */
package com.pridalio.android.toastgb.iap.store.gg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridalio.android.toastgb.iap.ToastGbIapConfiguration;
import com.pridalio.android.toastgb.iap.ToastGbIapProductDetails;
import com.pridalio.android.toastgb.iap.ToastGbIapProductDetailsResponseListener;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchase;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchaseFlowParams;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchaseResult;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchasesResponseListener;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchasesUpdatedListener;
import com.pridalio.android.toastgb.iap.ToastGbIapResult;
import com.pridalio.android.toastgb.iap.module.IapModule;
import com.pridalio.android.util.UiThreadHelper;
import com.pridalio.standin.Console;

import java.util.ArrayList;
import java.util.List;

public class StoreIapModule implements IapModule {
    private static final String CONSUMABLE = "CONSUMABLE";

    // The store's side, kept across module instances as a store keeps it across app starts.
    private static final Object sLock = new Object();
    private static int sPaidPurchasesToCome;
    private static final List<ToastGbIapPurchase> sWaitingPurchases = new ArrayList<>();
    private static long sLastPurchaseTime;
    // The listener of the latest module, which sendPromoPurchase reports to.
    @Nullable
    private static volatile ToastGbIapPurchasesUpdatedListener sPurchasesUpdatedListener;

    @NonNull
    private final String mAppKey;
    @NonNull
    private final String mStoreCode;
    private volatile boolean mConnected;

    public StoreIapModule(@NonNull Context context, @NonNull ToastGbIapConfiguration configuration, @NonNull String storeCode) {
        mAppKey = configuration.getAppKey();
        mStoreCode = storeCode;
    }

    /**
     * Makes the next launched purchase flow pay; each call pays one more purchase.
     */
    public static void payNextPurchase() {
        synchronized (sLock) {
            sPaidPurchasesToCome++;
        }
    }

    /**
     * Adds a paid, waiting "Promo" purchase of a console product, reports it to the purchases-updated
     * listener when one is set, and sends the store's purchases-updated broadcast
     * ({@link IapModule#ACTION_PURCHASES_UPDATED}) to the app.
     */
    @NonNull
    public static ToastGbIapPurchase sendPromoPurchase(@NonNull Context context, @NonNull String productId) {
        ToastGbIapPurchase purchase = addWaitingPurchase("GG", productId, "Promo");
        ToastGbIapPurchasesUpdatedListener listener = sPurchasesUpdatedListener;
        if (listener != null) {
            report(listener, "GG", ToastGbIapPurchaseResult.newSuccess(purchase));
        }
        context.sendBroadcast(new Intent(ACTION_PURCHASES_UPDATED).setPackage(context.getPackageName()));
        return purchase;
    }

    /**
     * Forgets the waiting purchases and any payNextPurchase() not used yet.
     */
    public static void reset() {
        synchronized (sLock) {
            sPaidPurchasesToCome = 0;
            sWaitingPurchases.clear();
        }
    }

    @Override
    public void setDebugMode(boolean debugMode) {
    }

    @Override
    public void setPurchasesUpdatedListener(@NonNull ToastGbIapPurchasesUpdatedListener listener) {
        sPurchasesUpdatedListener = listener;
    }

    @Override
    public void initialize() {
        mConnected = true;
    }

    @Override
    public void dispose() {
        mConnected = false;
    }

    @Override
    public void requestProductDetails(@NonNull Activity activity, @NonNull ToastGbIapProductDetailsResponseListener listener) {
        ToastGbIapResult failure = checkService();
        List<ToastGbIapProductDetails> products = failure == null ? readProducts() : null;
        UiThreadHelper.runOnUiThread(() ->
                listener.onProductDetailsResponse(failure != null ? failure : ToastGbIapResult.newSuccess(), products));
    }

    @Override
    public void launchPurchaseFlow(@NonNull Activity activity, @NonNull ToastGbIapPurchaseFlowParams params) {
        report(sPurchasesUpdatedListener, mStoreCode, purchase(params.getProductId()));
    }

    private static void report(@NonNull ToastGbIapPurchasesUpdatedListener listener, @NonNull String storeCode,
                               @NonNull ToastGbIapPurchaseResult result) {
        // Mutable: ToastGbIap removes the result it hands to the launched purchase.
        List<ToastGbIapPurchaseResult> results = new ArrayList<>();
        results.add(result);
        UiThreadHelper.runOnUiThread(() -> listener.onPurchasesUpdated(storeCode, results));
    }

    @Override
    public void requestConsumablePurchases(@NonNull Activity activity, @NonNull ToastGbIapPurchasesResponseListener listener) {
        answerPurchases(listener, true);
    }

    @Override
    public void requestActivatedPurchases(@NonNull Activity activity, @NonNull ToastGbIapPurchasesResponseListener listener) {
        answerPurchases(listener, false);
    }

    @NonNull
    private ToastGbIapPurchaseResult purchase(@NonNull String productId) {
        ToastGbIapResult failure = checkService();
        if (failure != null) {
            return ToastGbIapPurchaseResult.newFailure(failure.getCode(), failure.getMessage());
        }
        if (findProduct(productId) == null) {
            return ToastGbIapPurchaseResult.newFailure(ToastGbIapResult.ITEM_UNAVAILABLE, "The store does not sell " + productId + ".");
        }
        synchronized (sLock) {
            if (sPaidPurchasesToCome == 0) {
                return ToastGbIapPurchaseResult.newFailure(ToastGbIapResult.USER_CANCELED, "The purchase was not paid.");
            }
            sPaidPurchasesToCome--;
        }
        return ToastGbIapPurchaseResult.newSuccess(addWaitingPurchase(mStoreCode, productId, "Normal"));
    }

    private void answerPurchases(@NonNull ToastGbIapPurchasesResponseListener listener, boolean consumable) {
        ToastGbIapResult failure = checkService();
        List<ToastGbIapPurchase> purchases = new ArrayList<>();
        synchronized (sLock) {
            for (ToastGbIapPurchase waiting : sWaitingPurchases) {
                if (CONSUMABLE.equalsIgnoreCase(findProduct(waiting.getProductId()).getProductType()) == consumable) {
                    purchases.add(waiting);
                }
            }
        }
        UiThreadHelper.runOnUiThread(() -> listener.onPurchasesResponse(
                failure != null ? failure : ToastGbIapResult.newSuccess(), failure != null ? null : purchases));
    }

    @Nullable
    private ToastGbIapResult checkService() {
        if (!mConnected) {
            return new ToastGbIapResult(ToastGbIapResult.ERROR, "The store service is not connected.");
        }
        if (!readConsoleIap().get("appKey").getAsString().equals(mAppKey)) {
            return new ToastGbIapResult(ToastGbIapResult.ERROR, "The IAP console does not know the app key " + mAppKey + ".");
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException for a product the console does not have.
     */
    @NonNull
    private static ToastGbIapPurchase addWaitingPurchase(@NonNull String storeCode, @NonNull String productId,
                                                         @NonNull String purchaseType) {
        ToastGbIapProductDetails product = findProduct(productId);
        if (product == null) {
            throw new IllegalArgumentException("The IAP console has no product " + productId + ".");
        }
        synchronized (sLock) {
            // Strictly increasing, so the latest purchase is always the one with the largest time.
            sLastPurchaseTime = Math.max(System.currentTimeMillis(), sLastPurchaseTime + 1);
            ToastGbIapPurchase purchase = new ToastGbIapPurchase(product.getProductId(),
                    storeCode + "." + sLastPurchaseTime, sLastPurchaseTime, purchaseType);
            sWaitingPurchases.add(purchase);
            return purchase;
        }
    }

    @Nullable
    private static ToastGbIapProductDetails findProduct(@NonNull String productId) {
        for (ToastGbIapProductDetails product : readProducts()) {
            if (product.getProductId().equalsIgnoreCase(productId)) {
                return product;
            }
        }
        return null;
    }

    @NonNull
    private static List<ToastGbIapProductDetails> readProducts() {
        List<ToastGbIapProductDetails> products = new ArrayList<>();
        for (JsonElement element : readConsoleIap().getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            products.add(new ToastGbIapProductDetails(item.get("productId").getAsString(),
                    optString(item, "productType", CONSUMABLE), optString(item, "name", null),
                    item.get("price").getAsDouble(), optString(item, "currency", null)));
        }
        return products;
    }

    @Nullable
    private static String optString(@NonNull JsonObject object, @NonNull String name, @Nullable String fallback) {
        return object.has(name) ? object.get(name).getAsString() : fallback;
    }

    @NonNull
    private static JsonObject readConsoleIap() {
        return Console.load().getAsJsonObject("iap");
    }
}
