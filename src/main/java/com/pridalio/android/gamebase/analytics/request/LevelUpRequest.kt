/*
 * Builds a setUserMeta socket request whose userMetaData is the user's data map extended with the
 * level-up level and time.
 */
package com.pridalio.android.gamebase.analytics.request

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData

/**
 * 레벨업 시 전송되는 Data
 *
 */
class LevelUpRequest(levelUpData: LevelUpData, gameUserData: GameUserData, baseInfo: AnalyticsBaseInfo)
    : SetUserMetaRequest(baseInfo) {

    init {
        putValue("userMetaData", buildUserMetaMap(levelUpData, gameUserData))
    }

    @Suppress("UNCHECKED_CAST")
    private fun buildUserMetaMap(levelUpData: LevelUpData, userData: GameUserData): MutableMap<String, Any> {

        // The map returned by toMap is changed in place, so userLevel and levelUpTime overwrite
        // any same-named entries already in it.
        return (userData.toMap() as MutableMap<String, Any>).apply {
            put("userLevel", levelUpData.userLevel)
            put("levelUpTime", levelUpData.levelUpTime)
        }
    }
}
