/*
 * Immutable value holding a store product's id, type, name, price and currency. These are the
 * items in the list that ToastGbIapProductDetailsResponseListener receives.
 */
package com.pridalio.android.toastgb.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A product the store sells, as registered in the IAP console; its type is, for example,
 * "CONSUMABLE".
 */
public class ToastGbIapProductDetails {
    @NonNull
    private final String mProductId;
    /**
     * Type, name and currency may be null, and only the product id is marked non-null.
     */
    @Nullable
    private final String mProductType;
    @Nullable
    private final String mProductName;
    /**
     * The price is kept as given, with no rounding or currency handling here.
     */
    private final double mPrice;
    @Nullable
    private final String mCurrency;

    public ToastGbIapProductDetails(@NonNull String productId, @Nullable String productType,
                                    @Nullable String productName, double price, @Nullable String currency) {
        mProductId = productId;
        mProductType = productType;
        mProductName = productName;
        mPrice = price;
        mCurrency = currency;
    }

    @NonNull
    public String getProductId() {
        return mProductId;
    }

    @Nullable
    public String getProductType() {
        return mProductType;
    }

    @Nullable
    public String getProductName() {
        return mProductName;
    }

    public double getPrice() {
        return mPrice;
    }

    @Nullable
    public String getCurrency() {
        return mCurrency;
    }
}
