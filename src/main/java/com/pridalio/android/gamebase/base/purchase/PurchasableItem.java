package com.pridalio.android.gamebase.base.purchase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * A product the game can sell, as the store lists it; toJsonString gives the fields by these
 * names.
 */
public class PurchasableItem extends ValueObject {
    @NonNull
    private final String productId;
    @Nullable
    private final String itemName;
    private final double price;
    @Nullable
    private final String currency;

    public PurchasableItem(@NonNull String productId, @Nullable String itemName, double price, @Nullable String currency) {
        this.productId = productId;
        this.itemName = itemName;
        this.price = price;
        this.currency = currency;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }
}
