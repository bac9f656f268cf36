/*
 * Adapts the GamebaseToastPurchasable interface to the ToastGbIap store library. initialize
 * configures the library for a single store and records its code in mStoreCode. Each of the four
 * request methods first passes its store code through checkStore and, on a mismatch, answers the
 * callback at once with PURCHASE_STORE_NOT_AVAILABLE. Otherwise the request goes to ToastGbIap,
 * and its asynchronous answer is converted: purchases become PurchasableReceipts through
 * toReceipt, and failed results become GamebaseExceptions through storeError. So initialize must
 * succeed before any request reaches the store, and every later initialize blocks requests until
 * it too succeeds.
 */
package com.pridalio.android.gamebase.purchase.toastiap;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration;
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.purchase.data.PurchasableResult;
import com.pridalio.android.gamebase.base.purchase.data.PurchaseUpdatedListener;
import com.pridalio.android.toastgb.iap.ToastGbIap;
import com.pridalio.android.toastgb.iap.ToastGbIapConfiguration;
import com.pridalio.android.toastgb.iap.ToastGbIapProductDetails;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchase;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchaseFlowParams;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchaseResult;
import com.pridalio.android.toastgb.iap.ToastGbIapPurchasesResponseListener;
import com.pridalio.android.toastgb.iap.ToastGbIapResult;
import com.pridalio.android.toastgb.iap.ToastGbInProgressException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Gamebase's store purchases on top of ToastGbIap, for the one store of the configuration.
 * PurchaseProvider loads this class by its name. Store failures become GamebaseExceptions with
 * the codes below and the store's message appended.
 */
public final class ToastIapPurchasable implements GamebaseToastPurchasable {
    /**
     * Error domain of every GamebaseException built here: the fully qualified class name.
     */
    private static final String DOMAIN = ToastIapPurchasable.class.getName();

    /** The user did not pay. */
    public static final int PURCHASE_USER_CANCELED = 4001;
    /** Another purchase is still in flight; the cause is the store's ToastGbInProgressException. */
    public static final int PURCHASE_IN_PROGRESS = 4002;
    /** The store is not the one initialized, or initializing it failed. */
    public static final int PURCHASE_STORE_NOT_AVAILABLE = 4004;
    /** Any other failure of the store. */
    public static final int PURCHASE_STORE_ERROR = 4009;

    /** The store code of the last successful initialize. */
    @Nullable
    private volatile String mStoreCode;

    /**
     * synchronized, so two calls cannot interleave clearing and setting mStoreCode.
     */
    @Nullable
    @Override
    public synchronized GamebaseException initialize(@NonNull Context context, @NonNull GamebaseToastIapConfiguration configuration) {
        // Cleared first, so while the library is being set up, and after a failure, checkStore
        // rejects every store code.
        mStoreCode = null;
        try {
            // The library is configured with exactly one store, the same one checkStore later
            // accepts.
            ToastGbIap.initialize(ToastGbIapConfiguration.newBuilder(context)
                    .setAppKey(configuration.getAppKey())
                    .addStore(configuration.getStoreCode())
                    .build());
        } catch (RuntimeException e) {
            // An unsupported store code or an empty app key.
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, PURCHASE_STORE_NOT_AVAILABLE, e.getMessage(), e);
        }
        // Set only after the library accepted the configuration.
        mStoreCode = configuration.getStoreCode();
        Logger.d("ToastIapPurchasable", "Initialized with " + configuration + ", ToastGbIap " + ToastGbIap.getSdkVersion());
        // Null tells the caller that initializing succeeded.
        return null;
    }

    @Override
    public void setPurchaseUpdateListener(@Nullable final PurchaseUpdatedListener listener) {
        // A null listener is passed on to the library as null. Otherwise each update is converted
        // by toPurchasableResult before it reaches the Gamebase listener. The store is not checked
        // here, so the listener can be set before initialize.
        ToastGbIap.setPurchaseUpdatedListener(listener == null ? null : (storeCode, result) ->
                listener.onPurchaseUpdated(storeCode, toPurchasableResult(result)));
    }

    @Override
    public void requestProductDetails(@NonNull Activity activity, @NonNull final String storeCode, @NonNull final ProductDetailsCallback callback) {
        GamebaseException notAvailable = checkStore(storeCode);
        if (notAvailable != null) {
            // The item list is null on failure, and the requested store code is echoed back.
            callback.onCallback(null, storeCode, notAvailable);
            return;
        }
        ToastGbIap.requestProductDetails(activity, storeCode, (result, productDetailsList) -> {
            if (result.isFailure()) {
                // A failed query reports no items, only the converted error.
                callback.onCallback(null, storeCode, storeError(result));
                return;
            }
            // Only the id, name, price and currency of each product are kept, in the order the
            // store returned them.
            List<PurchasableItem> items = new ArrayList<>();
            for (ToastGbIapProductDetails details : productDetailsList) {
                items.add(new PurchasableItem(details.getProductId(), details.getProductName(), details.getPrice(), details.getCurrency()));
            }
            callback.onCallback(items, storeCode, null);
        });
    }

    /**
     * Buys the product named by productId; Gamebase always names one, so itemSeq and
     * additionalInfo are not used.
     */
    @Override
    public void purchase(@NonNull Activity activity, @NonNull String storeCode, @Nullable Long itemSeq,
                         @Nullable String productId, @Nullable Map<String, Object> additionalInfo,
                         @NonNull final PurchaseCallback callback) {
        // Checked first, so a store that is not initialized answers PURCHASE_STORE_NOT_AVAILABLE.
        GamebaseException notAvailable = checkStore(storeCode);
        if (notAvailable != null) {
            // Answered on the calling thread, before any store flow starts.
            callback.onCallback(null, notAvailable);
            return;
        }
        ToastGbIapPurchaseFlowParams params = ToastGbIapPurchaseFlowParams.newBuilder().setProductId(productId).build();
        // The try covers only the library call. Its ToastGbInProgressException becomes
        // PURCHASE_IN_PROGRESS, and the callback then runs on the calling thread.
        try {
            // answeringStoreCode is not used; the callback needs only a receipt or an error.
            ToastGbIap.purchase(activity, storeCode, params, (answeringStoreCode, result, purchase) -> {
                // A success without a purchase object counts as a failure and goes through
                // storeError.
                if (result.isSuccess() && purchase != null) {
                    callback.onCallback(toReceipt(purchase), null);
                } else {
                    callback.onCallback(null, storeError(result));
                }
            });
        } catch (ToastGbInProgressException e) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, PURCHASE_IN_PROGRESS, e.getMessage(), e));
        }
    }

    @Override
    public void requestConsumablePurchases(@NonNull Activity activity, @NonNull String storeCode, @NonNull PurchasesCallback callback) {
        GamebaseException notAvailable = checkStore(storeCode);
        if (notAvailable != null) {
            callback.onCallback(null, notAvailable);
        } else {
            // The consumable and activated queries share toReceiptsListener, so both convert
            // results the same way.
            ToastGbIap.requestConsumablePurchases(activity, storeCode, toReceiptsListener(callback));
        }
    }

    @Override
    public void requestActivatedPurchases(@NonNull Activity activity, @NonNull String storeCode, @NonNull PurchasesCallback callback) {
        GamebaseException notAvailable = checkStore(storeCode);
        if (notAvailable != null) {
            callback.onCallback(null, notAvailable);
        } else {
            ToastGbIap.requestActivatedPurchases(activity, storeCode, toReceiptsListener(callback));
        }
    }

    @NonNull
    private static ToastGbIapPurchasesResponseListener toReceiptsListener(@NonNull final PurchasesCallback callback) {
        // A failure yields null receipts. A success yields a list converted in the store's order,
        // which is empty when the store returns an empty list.
        return (result, purchases) -> {
            if (result.isFailure()) {
                callback.onCallback(null, storeError(result));
                return;
            }
            List<PurchasableReceipt> receipts = new ArrayList<>();
            for (ToastGbIapPurchase purchase : purchases) {
                receipts.add(toReceipt(purchase));
            }
            callback.onCallback(receipts, null);
        };
    }

    /**
     * Requests to a store other than the initialized one fail here, before ToastGbIap throws.
     */
    @Nullable
    private GamebaseException checkStore(@NonNull String storeCode) {
        // equalsIgnoreCase returns false for a null argument, so every code is rejected before the
        // first successful initialize. After initializing with "ABC", a request for "abc" passes.
        if (storeCode.equalsIgnoreCase(mStoreCode)) {
            return null;
        }
        return GamebaseError.newErrorWithAppendMessage(DOMAIN, PURCHASE_STORE_NOT_AVAILABLE,
                "The store \"" + storeCode + "\" is not initialized.");
    }

    @NonNull
    private static PurchasableReceipt toReceipt(@NonNull ToastGbIapPurchase purchase) {
        // Copies the payment sequence, purchase type, purchase time and product id into the
        // receipt, in that order.
        return new PurchasableReceipt(purchase.getPaymentSeq(), purchase.getPurchaseType(), purchase.getPurchaseTime(),
                purchase.getProductId());
    }

    @NonNull
    private static PurchasableResult toPurchasableResult(@NonNull ToastGbIapPurchaseResult result) {
        ToastGbIapPurchase purchase = result.getPurchase();
        // Same rule as in purchase: a success that carries no purchase is turned into an error
        // result.
        if (result.isSuccess() && purchase != null) {
            return new PurchasableResult(toReceipt(purchase), null);
        }
        return new PurchasableResult(null, storeError(result));
    }

    @NonNull
    private static GamebaseException storeError(@NonNull ToastGbIapResult result) {
        // Only the library's USER_CANCELED maps to PURCHASE_USER_CANCELED; every other code
        // becomes PURCHASE_STORE_ERROR. The raw code is kept in the text, so a message "Timeout"
        // with code 7 becomes "Timeout (store code 7)", and a null message reads "null (store code
        // 7)".
        int code = result.getCode() == ToastGbIapResult.USER_CANCELED ? PURCHASE_USER_CANCELED : PURCHASE_STORE_ERROR;
        return GamebaseError.newErrorWithAppendMessage(DOMAIN, code, result.getMessage() + " (store code " + result.getCode() + ")");
    }
}
