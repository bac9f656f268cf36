package com.pridalio.android.gamebase.analytics.callback

import com.pridalio.android.gamebase.base.GamebaseException

/**
 * 성공 여부 전달을 위한 callback interface
 *
 */
internal interface ErrorCallback : Callback {
    /**
     * Only paymentSeq is non-null; userLevel and e may each be null.
     */
    fun onErrorResult(userLevel: Int?, paymentSeq: String, e: GamebaseException?)
}
