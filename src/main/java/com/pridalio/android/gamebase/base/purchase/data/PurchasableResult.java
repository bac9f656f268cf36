package com.pridalio.android.gamebase.base.purchase.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;

/**
 * One purchase result: a receipt on success, an exception on failure.
 */
public class PurchasableResult {
    @Nullable
    private final PurchasableReceipt receipt;
    @Nullable
    private final GamebaseException exception;

    public PurchasableResult(@Nullable PurchasableReceipt receipt, @Nullable GamebaseException exception) {
        this.receipt = receipt;
        this.exception = exception;
    }

    /**
     * The purchase this result is about; null for a failure.
     */
    @Nullable
    public PurchasableReceipt getReceipt() {
        return receipt;
    }

    public boolean isFailure() {
        return exception != null;
    }

    @NonNull
    @Override
    public String toString() {
        return "PurchasableResult{receipt=" + receipt + ", exception=" + exception + "}";
    }
}
