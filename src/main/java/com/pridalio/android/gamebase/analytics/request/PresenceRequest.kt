/*
 * Base for presence-event socket requests: the given apiId plus the base info's version, app id
 * and token, a timeout of 5, and userId and appId fields.
 */
package com.pridalio.android.gamebase.analytics.request

import com.pridalio.android.gamebase.socket.SocketRequest

/**
 * presence 이벤트로 전송되는 Request
 *
 */
open class PresenceRequest(apiId: String,
                           baseInfo: AnalyticsBaseInfo)
    : SocketRequest(EVENT, apiId, baseInfo.apiVersion, baseInfo.appId, baseInfo.accessToken, TIMEOUT_SECONDS)
{
    companion object {
        private const val TIMEOUT_SECONDS = 5

        private const val EVENT = "presence"
    }

    init {
        val userId : String? = baseInfo.userId

        // userId is sent only when non-null and non-empty, while appId is always put.
        if(!userId.isNullOrEmpty()) {
            putString("userId", userId)
        }

        putValue("appId", baseInfo.appId)
    }

}
