/*
 * Holds two receipt lists, one for successes and one for failures, each starting as an empty list
 * so the getters return null only if a setter is given null.
 */
package com.pridalio.android.gamebase.base.purchase;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * The receipts whose completion a retry sent again, split by outcome.
 */
public class PurchasableRetryTransactionResult {
    /**
     * Collections.emptyList is immutable, so adding to the default list throws
     * UnsupportedOperationException; replace it through the setter instead.
     */
    @NonNull
    private List<PurchasableReceipt> successList = Collections.emptyList();
    @NonNull
    private List<PurchasableReceipt> failList = Collections.emptyList();

    @NonNull
    public List<PurchasableReceipt> getSuccessList() {
        return successList;
    }

    /**
     * The list is kept by reference, not copied.
     */
    public void setSuccessList(@NonNull List<PurchasableReceipt> successList) {
        this.successList = successList;
    }

    @NonNull
    public List<PurchasableReceipt> getFailList() {
        return failList;
    }

    public void setFailList(@NonNull List<PurchasableReceipt> failList) {
        this.failList = failList;
    }
}
