/*
 * Declares the callback that reports an in-app purchase result.
 */
package com.pridalio.android.gamebase.analytics.callback

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

/**
 * 인앱 결제 성공 시의 결과를 담는다.
 */
internal interface PurchaseCallback : Callback {
    /**
     * Every argument is nullable, so callers check each one, error included.
     */
    fun onPurchaseResult(productId: String?, storeCode: String?, purchaseTime: Long?, transactionId: String?, receipt: PurchasableReceipt?, userLevel: Int?, e: GamebaseException?)
}
