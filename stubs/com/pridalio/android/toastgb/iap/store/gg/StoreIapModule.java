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
import android.util.Log;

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
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class StoreIapModule implements IapModule {
    private static final String TAG = "StoreIapModule";
    /** The store code of this module, as in its package name. */
    private static final String STORE_CODE = "GG";
    private static final String CONSOLE_RESOURCE = "/com/pridalio/standin/console.json";
    private static final String CONSUMABLE = "CONSUMABLE";
    private static final String PURCHASE_TYPE_NORMAL = "Normal";
    private static final String PURCHASE_TYPE_PROMO = "Promo";

    // The store's side, kept across module instances as a store keeps it across app starts.
    private static final Object sLock = new Object();
    private static int sPaidPurchasesToCome;
    private static final List<WaitingPurchase> sWaitingPurchases = new ArrayList<>();
    private static long sPaymentCount;
    private static long sLastPurchaseTime;

    @NonNull
    private final Context mContext;
    @NonNull
    private final String mAppKey;
    @NonNull
    private final String mStoreCode;
    private volatile boolean mDebugMode;
    private volatile boolean mConnected;
    @Nullable
    private volatile ToastGbIapPurchasesUpdatedListener mPurchasesUpdatedListener;

    public StoreIapModule(@NonNull Context context, @NonNull ToastGbIapConfiguration configuration, @NonNull String storeCode) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAppKey = configuration.getAppKey();
        mStoreCode = storeCode;
    }

    // ---- test-only calls ----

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
        ToastGbIapProductDetails product = findProduct(productId);
        if (product == null) {
            throw new IllegalArgumentException("The IAP console has no product " + productId + ".");
        }
        ToastGbIapPurchase purchase = addWaitingPurchase(STORE_CODE, product, PURCHASE_TYPE_PROMO);
        Intent intent = new Intent(ACTION_PURCHASES_UPDATED);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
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

    // ---- IapModule ----

    @Override
    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    @Override
    public void setPurchasesUpdatedListener(@NonNull ToastGbIapPurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    @Override
    public void initialize() {
        mConnected = true;
        log("initialize(" + mStoreCode + ")");
    }

    @Override
    public void dispose() {
        mConnected = false;
        log("dispose(" + mStoreCode + ")");
    }

    @Override
    public void requestProductDetails(@NonNull Activity activity, @NonNull final ToastGbIapProductDetailsResponseListener listener) {
        final ToastGbIapResult failure = checkService();
        final List<ToastGbIapProductDetails> products = failure == null ? readProducts() : null;
        UiThreadHelper.runOnUiThread(() -> {
            if (failure != null) {
                listener.onProductDetailsResponse(failure, null);
            } else {
                listener.onProductDetailsResponse(ToastGbIapResult.newSuccess(), products);
            }
        });
    }

    @Override
    public void launchPurchaseFlow(@NonNull Activity activity, @NonNull ToastGbIapPurchaseFlowParams params) {
        // Taken now, so a result still arrives if the module is disposed meanwhile.
        final ToastGbIapPurchasesUpdatedListener listener = mPurchasesUpdatedListener;
        if (listener == null) {
            Log.w(TAG, "launchPurchaseFlow without a purchases-updated listener: nobody hears the result.");
            return;
        }
        final ToastGbIapPurchaseResult result = purchase(params.getProductId());
        log("launchPurchaseFlow(" + params.getProductId() + ") -> " + result);
        UiThreadHelper.runOnUiThread(() -> {
            // Mutable: ToastGbIap removes the result it hands to the launched purchase.
            List<ToastGbIapPurchaseResult> results = new ArrayList<>();
            results.add(result);
            listener.onPurchasesUpdated(mStoreCode, results);
        });
    }

    @Override
    public void requestConsumablePurchases(@NonNull Activity activity, @NonNull ToastGbIapPurchasesResponseListener listener) {
        answerPurchases(listener, true);
    }

    @Override
    public void requestActivatedPurchases(@NonNull Activity activity, @NonNull ToastGbIapPurchasesResponseListener listener) {
        answerPurchases(listener, false);
    }

    // ---- the store ----

    @NonNull
    private ToastGbIapPurchaseResult purchase(@NonNull String productId) {
        ToastGbIapResult failure = checkService();
        if (failure != null) {
            return ToastGbIapPurchaseResult.newFailure(failure.getCode(), failure.getMessage());
        }
        ToastGbIapProductDetails product = findProduct(productId);
        if (product == null) {
            return ToastGbIapPurchaseResult.newFailure(ToastGbIapResult.ITEM_UNAVAILABLE, "The store does not sell " + productId + ".");
        }
        synchronized (sLock) {
            if (sPaidPurchasesToCome == 0) {
                return ToastGbIapPurchaseResult.newFailure(ToastGbIapResult.USER_CANCELED, "The purchase was not paid.");
            }
            sPaidPurchasesToCome--;
        }
        return ToastGbIapPurchaseResult.newSuccess(addWaitingPurchase(mStoreCode, product, PURCHASE_TYPE_NORMAL));
    }

    private void answerPurchases(@NonNull final ToastGbIapPurchasesResponseListener listener, boolean consumable) {
        final ToastGbIapResult failure = checkService();
        final List<ToastGbIapPurchase> purchases = new ArrayList<>();
        synchronized (sLock) {
            for (WaitingPurchase waiting : sWaitingPurchases) {
                if (CONSUMABLE.equalsIgnoreCase(waiting.productType) == consumable) {
                    purchases.add(waiting.purchase);
                }
            }
        }
        UiThreadHelper.runOnUiThread(() -> {
            if (failure != null) {
                listener.onPurchasesResponse(failure, null);
            } else {
                listener.onPurchasesResponse(ToastGbIapResult.newSuccess(), purchases);
            }
        });
    }

    @Nullable
    private ToastGbIapResult checkService() {
        if (!mConnected) {
            return new ToastGbIapResult(ToastGbIapResult.ERROR, "The store service is not connected.");
        }
        String consoleAppKey = readConsoleIap().optString("appKey");
        if (!consoleAppKey.equals(mAppKey)) {
            return new ToastGbIapResult(ToastGbIapResult.ERROR, "The IAP console does not know the app key " + mAppKey + ".");
        }
        return null;
    }

    @NonNull
    private static ToastGbIapPurchase addWaitingPurchase(@NonNull String storeCode, @NonNull ToastGbIapProductDetails product,
                                                         @NonNull String purchaseType) {
        synchronized (sLock) {
            // Strictly increasing, so the latest purchase is always the one with the largest time.
            long purchaseTime = Math.max(System.currentTimeMillis(), sLastPurchaseTime + 1);
            sLastPurchaseTime = purchaseTime;
            String paymentSeq = String.format(Locale.ROOT, "%s.%d.%d", storeCode, purchaseTime, ++sPaymentCount);
            ToastGbIapPurchase purchase = new ToastGbIapPurchase(product.getProductSeq(), product.getProductId(), paymentSeq,
                    UUID.randomUUID().toString(), purchaseTime, purchaseType, product.getPrice(), product.getCurrency());
            sWaitingPurchases.add(new WaitingPurchase(purchase, product.getProductType()));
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
        if (items == null) {
            return products;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            products.add(new ToastGbIapProductDetails(item.optLong("itemSeq"), item.optString("productId"),
                    item.optString("productType", CONSUMABLE), item.optString("name", null), item.optDouble("price"),
                    item.optString("currency", null)));
        }
        return products;
    }

    @NonNull
    private static JSONObject readConsoleIap() {
        try (InputStream in = StoreIapModule.class.getResourceAsStream(CONSOLE_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(CONSOLE_RESOURCE + " is not on the class path.");
            }
            JSONObject iap = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject("iap");
            return iap != null ? iap : new JSONObject();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + CONSOLE_RESOURCE + ".", e);
        }
    }

    private void log(@NonNull String message) {
        if (mDebugMode) {
            Log.d(TAG, message);
        }
    }

    private static final class WaitingPurchase {
        @NonNull
        final ToastGbIapPurchase purchase;
        @Nullable
        final String productType;

        WaitingPurchase(@NonNull ToastGbIapPurchase purchase, @Nullable String productType) {
            this.purchase = purchase;
            this.productType = productType;
        }
    }
}
