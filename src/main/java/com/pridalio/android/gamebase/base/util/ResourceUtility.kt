package com.pridalio.android.gamebase.base.util

import android.content.Context
import android.content.res.Resources
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger

// Android Resource 값을 읽습니다.

private val identifierResolver: (Context, String, String) -> Int =
    { context, name, type -> context.resources.getIdentifier(name, type, context.packageName) }

/**
 * getString and getBoolean throw Resources.NotFoundException when the id is invalid, and
 * readResource catches it.
 */
private val stringResolver: (Context, Int) -> String =
    { context, id -> context.resources.getString(id) }

private val boolResolver: (Context, Int) -> Boolean =
    { context, id -> context.resources.getBoolean(id) }

private val messageFormatter: (String) -> String =
    { key -> "Failed to read '$key' from resources." }

// 실패한 결과를 로그로 남깁니다.
private fun logMissing(key: String, logFailure: Boolean) {
    if (logFailure) {
        Logger.w("ResourceUtility", messageFormatter(key))
    }
}

/**
 * Resource 에서 key 에 해당하는 값을 읽습니다.
 * logFailure 이 true 면 실패 시 로그를 남깁니다. (기본 true)
 */
internal fun readResource(
    context: Context,
    res: MetaValue,
    logFailure: Boolean = true
): MetaValue {
    val key = res.name
    // getIdentifier returns 0 (ID_NULL) when the app package has no resource of this name and
    // type.
    val id = identifierResolver.invoke(context, key, res.type)
    // Returning early here avoids a lookup with an invalid id.
    if (id == Resources.ID_NULL) {
        logMissing(key, logFailure)
        return MetaValue.Empty
    }

    return try {
        when (res) {
            is MetaValue.StringValue -> MetaValue.StringValue(key, stringResolver(context, id))
            is MetaValue.BooleanValue -> MetaValue.BooleanValue(key, boolResolver(context, id))
            else -> {
                logMissing(key, logFailure)
                res
            }
        }
    } catch (e: Resources.NotFoundException) {
        if (logFailure) e.printStackTrace()
        logMissing(key, logFailure)
        MetaValue.Empty
    }
}

/**
 * Resource 에서 key 에 해당하는 string 값을 읽습니다.
 * logFailure 이 true 면 실패 시 로그를 남깁니다. (기본 true)
 *   - 성공 => Pair(value, null)
 *   - 실패 => Pair(default, error)
 */
fun getResourceString(
    context: Context,
    key: String,
    default: String?,
    logFailure: Boolean = true
): Pair<String?, GamebaseException?> {
    val value: String? = readResource(
        context,
        MetaValue.StringValue(key),
        logFailure
    ).let {
        // 성공/실패 여부를 판단하기 위해 리턴값을 변수에 할당합니다.
        (it as? MetaValue.StringValue)?.value
    }

    // A blank value counts as missing, so a resource holding only spaces returns the default with
    // INVALID_PARAMETER.
    return if (value.isNullOrBlank()) {
        logMissing(key, logFailure)
        default to GamebaseError.newErrorWithAppendMessage(
            "com.pridalio.android.gamebase.base.util.ResourceUtility",
            GamebaseError.INVALID_PARAMETER,
            messageFormatter.invoke(key)
        )
    } else {
        value to null
    }
}

/**
 * Resource 에서 key 에 해당하는 boolean 값을 읽습니다.
 * logFailure 이 true 면 실패 시 로그를 남깁니다. (기본 true)
 *   - 성공 => Pair(value, null)
 *   - 실패 => Pair(default, error)
 */
fun getResourceBoolean(
    context: Context,
    key: String,
    default: Boolean,
    logFailure: Boolean = true
): Pair<Boolean, GamebaseException?> {
    val value: Boolean? = readResource(
        context,
        MetaValue.BooleanValue(key),
        logFailure
    ).let {
        // 성공/실패 여부를 판단하기 위해 리턴값을 변수에 할당합니다.
        (it as? MetaValue.BooleanValue)?.value
    }

    // value is non-null whenever a bool resource with this name was found, whatever its value.
    return if (value != null) {
        value to null
    } else {
        logMissing(key, logFailure)
        default to GamebaseError.newErrorWithAppendMessage(
            "com.pridalio.android.gamebase.base.util.ResourceUtility",
            GamebaseError.INVALID_PARAMETER,
            messageFormatter.invoke(key)
        )
    }
}
