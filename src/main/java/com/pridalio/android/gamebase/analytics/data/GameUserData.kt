package com.pridalio.android.gamebase.analytics.data

/**
 * The game's data of its user: the level, and the channel and character where the game has them.
 */
class GameUserData(var userLevel: Int) {
    var channelId: String? = null
    var characterId: String? = null

    /**
     * The other's level replaces this one; each of its other fields replaces this one's only when
     * it is set.
     */
    fun mergeWith(other: GameUserData) {
        userLevel = other.userLevel
        other.channelId?.let { channelId = it }
        other.characterId?.let { characterId = it }
    }

    /**
     * A new map on each call, so a caller may add to it; unset fields are left out.
     */
    fun toMap(): MutableMap<String, Any> {
        val map = HashMap<String, Any>()
        map["userLevel"] = userLevel
        channelId?.let { map["channelId"] = it }
        characterId?.let { map["characterId"] = it }
        return map
    }
}
