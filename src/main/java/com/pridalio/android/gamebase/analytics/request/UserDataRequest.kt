/*
 * Sends the game user's data map as userMetaData in a setUserMeta presence request, without
 * level-up fields.
 */
package com.pridalio.android.gamebase.analytics.request

import com.pridalio.android.gamebase.analytics.data.GameUserData

/**
 * 유저 정보 전송을 위한 Request
 *
 */
class UserDataRequest(gameUserData: GameUserData, baseInfo: AnalyticsBaseInfo)
    : SetUserMetaRequest(baseInfo) {

    init {
        putValue("userMetaData", gameUserData.toMap())
    }
}
