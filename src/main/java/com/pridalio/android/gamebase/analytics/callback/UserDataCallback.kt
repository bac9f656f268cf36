package com.pridalio.android.gamebase.analytics.callback

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.base.GamebaseException

/**
 * 서변 요청 후 결과를 전달받기 위한 callback
 */
internal interface UserDataCallback : Callback {
    /**
     * userLevel, userData and e are each nullable and must be checked separately.
     */
    fun onUserDataResult(userLevel: Int?, userData: GameUserData?, e: GamebaseException?)
}
