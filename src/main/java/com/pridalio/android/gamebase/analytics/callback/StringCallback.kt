package com.pridalio.android.gamebase.analytics.callback

/**
 * 문자열 결과 전달을 위한 callback interface
 *
 */
internal interface StringCallback : Callback {
    /**
     * The result may be null, so implementations must handle a missing string.
     */
    fun onStringResult(string: String?)
}
