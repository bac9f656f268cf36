/*
 * Stands in for the store's billing module: the IapModule of store code "GG", which
 * IapModuleContainer finds by its class name. It sells the items of the IAP console
 * (console.json, "iap") to the app whose IAP app key is the console's. A purchase is answered
 * unpaid (a failed result, USER_CANCELED) unless a test's own call to payNextPurchase() made it
 * pay. Paid purchases wait, as not consumed, until reset(). sendPromoPurchase(...) plays a
 * promotion code redeemed in the store: a waiting "Promo" purchase and the store's
 * purchases-updated broadcast. Answers come on the main thread, never inside the caller's frame.
 */
package com.pridalio.android.toastgb.iap.store.gg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StoreIapModule implements IapModule {
    private static final String CONSUMABLE = "CONSUMABLE";

    // The store's side, kept across module instances as a store keeps it across app starts.
    private static final Object sLock = new Object();
    private static int sPaidPurchasesToCome;
    private static final List<ToastGbIapPurchase> sWaitingPurchases = new ArrayList<>();
    private static long sLastPurchaseTime;

    @NonNull
    private final String mAppKey;
    @NonNull
    private final String mStoreCode;
    private volatile boolean mConnected;
    @Nullable
    private volatile ToastGbIapPurchasesUpdatedListener mPurchasesUpdatedListener;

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
     * Adds a paid, waiting "Promo" purchase of a console product and sends the store's
     * purchases-updated broadcast ({@link IapModule#ACTION_PURCHASES_UPDATED}) to the app.
     */
    @NonNull
    public static ToastGbIapPurchase sendPromoPurchase(@NonNull Context context, @NonNull String productId) {
        ToastGbIapPurchase purchase = addWaitingPurchase("GG", productId, "Promo");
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
        mPurchasesUpdatedListener = listener;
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
        ToastGbIapPurchasesUpdatedListener listener = mPurchasesUpdatedListener;
        // Mutable: ToastGbIap removes the result it hands to the launched purchase.
        List<ToastGbIapPurchaseResult> results = new ArrayList<>();
        results.add(purchase(params.getProductId()));
        UiThreadHelper.runOnUiThread(() -> listener.onPurchasesUpdated(mStoreCode, results));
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
        if (!readConsoleIap().optString("appKey").equals(mAppKey)) {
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
        JSONArray items = readConsoleIap().optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            products.add(new ToastGbIapProductDetails(item.optString("productId"), item.optString("productType", CONSUMABLE),
                    item.optString("name", null), item.optDouble("price"), item.optString("currency", null)));
        }
        return products;
    }

    @NonNull
    private static JSONObject readConsoleIap() {
        try (InputStream in = StoreIapModule.class.getResourceAsStream("/com/pridalio/standin/console.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("iap");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the IAP console from console.json.", e);
        }
    }
}
