package com.pridalio.android.gamebase.analytics.request

/**
 * 유저 메타 정보 설정을 위한 Request
 */
open class SetUserMetaRequest(baseInfo: AnalyticsBaseInfo)
    : PresenceRequest("setUserMeta", baseInfo) {
    /**
     * Requests of this type use apiId setUserMeta and carry the userId and appId fields from
     * PresenceRequest.
     */
    companion object
}
