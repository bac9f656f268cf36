package com.pridalio.android.gamebase.analytics.callback

/**
 * 파라미터 전달을 위한 가장 상위 Callback interface
 *
 */
internal interface Callback
