/*
 * Logs each purchase update it receives at debug level under the GamebaseToastIap tag, with the
 * store code and result passed through as given.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.data.PurchasableResult
import com.pridalio.android.gamebase.base.purchase.data.PurchaseUpdatedListener

/**
 * Purchase Update Logger
 * Class for logging purchase updates
 */
class PurchaseUpdateLogger : PurchaseUpdatedListener {
    override fun onPurchaseUpdated(storeCode: String, purchasableResult: PurchasableResult) {
        Logger.d("GamebaseToastIap", "onPurchaseUpdated($storeCode, $purchasableResult)")
    }
}
