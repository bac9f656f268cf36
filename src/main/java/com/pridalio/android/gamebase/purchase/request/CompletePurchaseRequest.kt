package com.pridalio.android.gamebase.purchase.request

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.request.AnalyticsBaseInfo
import com.pridalio.android.gamebase.analytics.request.PresenceRequest

/**
 * Tells the server a purchase is complete, with the user's game data when there is any.
 */
class CompletePurchaseRequest(paymentSeq: String, gameUserData: GameUserData?, baseInfo: AnalyticsBaseInfo)
    : PresenceRequest("completePurchase", baseInfo) {

    init {
        putString("paymentSeq", paymentSeq)
        gameUserData?.let { putValue("userMetaData", it.toMap()) }
    }
}
