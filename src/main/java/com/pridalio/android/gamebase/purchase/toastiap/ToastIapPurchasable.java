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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Gamebase's store purchases on top of ToastGbIap, for the one store of the configuration.
 * PurchaseProvider loads this class by its name. Store failures become GamebaseExceptions with
 * the codes below and the store's message appended.
 */
public final class ToastIapPurchasable implements GamebaseToastPurchasable {
    private static final String TAG = "ToastIapPurchasable";
    private static final String DOMAIN = ToastIapPurchasable.class.getName();

    /** The user did not pay. */
    public static final int PURCHASE_USER_CANCELED = 4001;
    /** Another purchase is still in flight; the cause is the store's ToastGbInProgressException. */
    public static final int PURCHASE_IN_PROGRESS = 4002;
    /** The store does not sell the product. */
    public static final int PURCHASE_UNKNOWN_PRODUCT = 4003;
    /** The store is not supported by the app or was not initialized. */
    public static final int PURCHASE_STORE_NOT_AVAILABLE = 4004;
    /** Any other failure of the store. */
    public static final int PURCHASE_STORE_ERROR = 4009;

    /** Upper-case codes of the stores initialized by the last initialize. */
    private volatile Set<String> mStoreCodes = Collections.emptySet();

    public ToastIapPurchasable() {
    }

    @Nullable
    @Override
    public synchronized GamebaseException initialize(@NonNull Context context, @NonNull GamebaseToastIapConfiguration configuration) {
        String storeCode = configuration.getStoreCode();
        mStoreCodes = Collections.emptySet();
        try {
            ToastGbIap.initialize(ToastGbIapConfiguration.newBuilder(context)
                    .setAppKey(configuration.getAppKey())
                    .addStore(storeCode)
                    .build());
        } catch (RuntimeException e) {
            // An unsupported store code or an empty app key.
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, PURCHASE_STORE_NOT_AVAILABLE, e.getMessage(), e);
        }
        mStoreCodes = Collections.singleton(key(storeCode));
        Logger.d(TAG, "Initialized with " + configuration + ", ToastGbIap " + ToastGbIap.getSdkVersion());
        return null;
    }

    @Override
    public void setPurchaseUpdateListener(@Nullable final PurchaseUpdatedListener listener) {
        if (listener == null) {
            ToastGbIap.setPurchaseUpdatedListener(null);
            return;
        }
        ToastGbIap.setPurchaseUpdatedListener((storeCode, result) ->
                listener.onPurchaseUpdated(storeCode, toPurchasableResult(result)));
    }

    @Override
    public void requestProductDetails(@NonNull Activity activity, @NonNull final String storeCode, @NonNull final ProductDetailsCallback callback) {
        GamebaseException notAvailable = checkStore(storeCode);
        if (notAvailable != null) {
            callback.onCallback(null, storeCode, notAvailable);
            return;
        }
        try {
            ToastGbIap.requestProductDetails(activity, storeCode, (result, productDetailsList) -> {
                if (result.isFailure()) {
                    callback.onCallback(null, storeCode, storeError(result));
                    return;
                }
                List<PurchasableItem> items = new ArrayList<>();
                if (productDetailsList != null) {
                    for (ToastGbIapProductDetails details : productDetailsList) {
                        items.add(new PurchasableItem(details.getProductSeq(), details.getProductId(), details.getProductType(),
                                details.getProductName(), details.getPrice(), details.getCurrency()));
                    }
                }
                callback.onCallback(items, storeCode, null);
            });
        } catch (RuntimeException e) {
            callback.onCallback(null, storeCode, GamebaseError.newErrorWithAppendMessage(DOMAIN, PURCHASE_STORE_ERROR, e.getMessage(), e));
        }
    }

    /**
     * A product id goes to the store as it is; an item seq alone is first looked up among the
     * store's products. additionalInfo is not sent to the store.
     */
    @Override
    public void purchase(@NonNull final Activity activity, @NonNull final String storeCode, @Nullable final Long itemSeq,
                         @Nullable String productId, @Nullable Map<String, Object> additionalInfo,
                         @NonNull final PurchaseCallback callback) {
        Logger.d(TAG, "purchase(" + storeCode + ", " + itemSeq + ", " + productId + ", " + additionalInfo + ")");
        if (productId != null && !productId.isEmpty()) {
            launchPurchase(activity, storeCode, productId, callback);
        } else if (itemSeq != null) {
            requestProductDetails(activity, storeCode, (items, answeringStoreCode, exception) -> {
                if (exception != null || items == null) {
                    callback.onCallback(null, exception);
                    return;
                }
                for (PurchasableItem item : items) {
                    if (item.getItemSeq() == itemSeq) {
                        launchPurchase(activity, storeCode, item.getProductId(), callback);
                        return;
                    }
                }
                callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, PURCHASE_UNKNOWN_PRODUCT,
                        "No product of the store has the item seq " + itemSeq + "."));
            });
        } else {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.INVALID_PARAMETER,
                    "A product id or an item seq is needed."));
        }
    }

    private void launchPurchase(@NonNull Activity activity, @NonNull String storeCode, @NonNull String productId,
                                @NonNull final PurchaseCallback callback) {
        // Checked first: ToastGbIap would stay marked as purchasing if it could not find the store.
        GamebaseException notAvailable = checkStore(storeCode);
        if (notAvailable != null) {
            callback.onCallback(null, notAvailable);
            return;
        }
        ToastGbIapPurchaseFlowParams params = ToastGbIapPurchaseFlowParams.newBuilder()
                .setProductId(productId)
                .build();
        try {
            ToastGbIap.purchase(activity, storeCode, params, (answeringStoreCode, result, purchase) -> {
                if (result.isSuccess() && purchase != null) {
                    callback.onCallback(toReceipt(purchase), null);
                } else {
                    callback.onCallback(null, storeError(result));
                }
            });
        } catch (ToastGbInProgressException e) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, PURCHASE_IN_PROGRESS, e.getMessage(), e));
        } catch (RuntimeException e) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, PURCHASE_STORE_ERROR, e.getMessage(), e));
        }
    }

    @Override
    public void requestConsumablePurchases(@NonNull Activity activity, @NonNull String storeCode, @NonNull PurchasesCallback callback) {
        GamebaseException notAvailable = checkStore(storeCode);
        if (notAvailable != null) {
            callback.onCallback(null, notAvailable);
            return;
        }
        try {
            ToastGbIap.requestConsumablePurchases(activity, storeCode, toReceiptsListener(callback));
        } catch (RuntimeException e) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, PURCHASE_STORE_ERROR, e.getMessage(), e));
        }
    }

    @Override
    public void requestActivatedPurchases(@NonNull Activity activity, @NonNull String storeCode, @NonNull PurchasesCallback callback) {
        GamebaseException notAvailable = checkStore(storeCode);
        if (notAvailable != null) {
            callback.onCallback(null, notAvailable);
            return;
        }
        try {
            ToastGbIap.requestActivatedPurchases(activity, storeCode, toReceiptsListener(callback));
        } catch (RuntimeException e) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, PURCHASE_STORE_ERROR, e.getMessage(), e));
        }
    }

    @NonNull
    private static ToastGbIapPurchasesResponseListener toReceiptsListener(@NonNull final PurchasesCallback callback) {
        return (result, purchases) -> {
            if (result.isFailure()) {
                callback.onCallback(null, storeError(result));
                return;
            }
            List<PurchasableReceipt> receipts = new ArrayList<>();
            if (purchases != null) {
                for (ToastGbIapPurchase purchase : purchases) {
                    receipts.add(toReceipt(purchase));
                }
            }
            callback.onCallback(receipts, null);
        };
    }

    @Nullable
    private GamebaseException checkStore(@NonNull String storeCode) {
        if (ToastGbIap.isInitialized() && mStoreCodes.contains(key(storeCode))) {
            return null;
        }
        return GamebaseError.newErrorWithAppendMessage(DOMAIN, PURCHASE_STORE_NOT_AVAILABLE,
                "The store \"" + storeCode + "\" is not initialized.");
    }

    @NonNull
    private static String key(@NonNull String storeCode) {
        return storeCode.toUpperCase(Locale.ROOT);
    }

    @NonNull
    private static PurchasableReceipt toReceipt(@NonNull ToastGbIapPurchase purchase) {
        return new PurchasableReceipt(purchase.getPaymentSeq(), purchase.getPurchaseType(), purchase.getPurchaseTime(),
                purchase.getProductId(), purchase.getProductSeq(), purchase.getPrice(), purchase.getCurrency(),
                purchase.getPurchaseToken());
    }

    @NonNull
    private static PurchasableResult toPurchasableResult(@NonNull ToastGbIapPurchaseResult result) {
        ToastGbIapPurchase purchase = result.getPurchase();
        if (result.isSuccess() && purchase != null) {
            return new PurchasableResult(toReceipt(purchase), null);
        }
        return new PurchasableResult(null, storeError(result));
    }

    @NonNull
    private static GamebaseException storeError(@NonNull ToastGbIapResult result) {
        int code;
        switch (result.getCode()) {
            case ToastGbIapResult.USER_CANCELED:
                code = PURCHASE_USER_CANCELED;
                break;
            case ToastGbIapResult.ITEM_UNAVAILABLE:
                code = PURCHASE_UNKNOWN_PRODUCT;
                break;
            default:
                code = PURCHASE_STORE_ERROR;
                break;
        }
        return GamebaseError.newErrorWithAppendMessage(DOMAIN, code, result.getMessage() + " (store code " + result.getCode() + ")");
    }
}
