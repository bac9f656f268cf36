package com.pridalio.android.gamebase.base.purchase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * A product the game can sell, as the store lists it.
 */
public class PurchasableItem extends ValueObject {
    private final long itemSeq;
    @NonNull
    private final String productId;
    @Nullable
    private final String productType;
    @Nullable
    private final String itemName;
    private final double price;
    @Nullable
    private final String currency;

    public PurchasableItem(long itemSeq, @NonNull String productId, @Nullable String productType,
                           @Nullable String itemName, double price, @Nullable String currency) {
        this.itemSeq = itemSeq;
        this.productId = productId;
        this.productType = productType;
        this.itemName = itemName;
        this.price = price;
        this.currency = currency;
    }

    public long getItemSeq() {
        return itemSeq;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @Nullable
    public String getProductType() {
        return productType;
    }

    @Nullable
    public String getItemName() {
        return itemName;
    }

    public double getPrice() {
        return price;
    }

    @Nullable
    public String getCurrency() {
        return currency;
    }
}
