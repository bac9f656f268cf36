package com.pridalio.android.gamebase.base.util

/**
 * type is the resource type passed to getIdentifier, such as string or bool.
 */
sealed class MetaValue(val name: String, val type: String) {
    // Empty 클래스는 어떠한 데이터도 가지고 있지 않습니다.
    object Empty : MetaValue("", "")

    class StringValue(name: String, val value: String = "") : MetaValue(name, "string")
    class BooleanValue(name: String, val value: Boolean = false) : MetaValue(name, "bool")
}
