package com.pridalio.android.gamebase.base.util

import android.content.Context
import android.content.pm.PackageManager
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger

// Android Manifest 의 meta-data 를 읽어서 그 결과를 반환합니다.

private val failureMessageFormatter: (String) -> String =
    { key -> "Failed to read '$key' from meta-data." }

// 실패한 결과를 로그로 남깁니다.
private fun logMissing(key: String, logFailure: Boolean) {
    if (logFailure) {
        Logger.w("ManifestUtility", failureMessageFormatter(key))
    }
}

/**
 * Android Manifest 의 meta-data 에서 key 에 해당하는 값을 읽습니다.
 * logFailure 이 true 면 실패 시 로그를 남깁니다. (기본 true)
 */
internal fun readMeta(context: Context, res: MetaValue, logFailure: Boolean = true): MetaValue {
    // The key comes from res.name, and the subtype of res decides which Bundle getter is used.
    val key = res.name

    return try {
        val packageName = context.packageName
        // Any exception here, including an unknown package or an absent meta-data bundle, falls to
        // the catch and yields Empty.
        val appInfo =
            context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)

        // key 에 해당하는 매핑이 존재하지 않으면 empty value 를 반환합니다.
        if (!appInfo.metaData.containsKey(key)) {
            logMissing(key, logFailure)
            MetaValue.Empty
        } else {
            // A key that is present but holds an empty string still yields a StringValue, so
            // callers must check for blank themselves.
            when (res) {
                is MetaValue.StringValue -> MetaValue.StringValue(
                    key,
                    appInfo.metaData.getString(key) ?: ""
                )
                is MetaValue.BooleanValue -> MetaValue.BooleanValue(
                    key,
                    appInfo.metaData.getBoolean(key)
                )
                else -> {
                    // Empty or any other variant is returned unchanged after logging.
                    logMissing(key, logFailure)
                    res
                }
            }
        }
    } catch (e: Exception) {
        // The stack trace is printed only when logging is enabled, so silent reads stay silent.
        if (logFailure) {
            e.printStackTrace()
        }
        logMissing(key, logFailure)
        MetaValue.Empty
    }
}

/**
 * Android Manifest 의 meta-data 에서 key 에 해당하는 string 값을 읽습니다.
 * logFailure 이 true 면 실패 시 로그를 남깁니다. (기본 true)
 *   - 성공 => Pair(value, null)
 *   - 실패 => Pair(default, error)
 */
fun getMetaString(
    context: Context,
    key: String,
    default: String?,
    logFailure: Boolean = true
): Pair<String?, GamebaseException?> {

    val value: String? = readMeta(
        context,
        MetaValue.StringValue(key),
        logFailure
    ).let {
        // 성공/실패 여부를 판단하기 위해 리턴값을 변수에 할당합니다.
        (it as? MetaValue.StringValue)?.value
    }

    // A blank value counts as missing, so a key set to only spaces returns the default with
    // INVALID_PARAMETER.
    return if (value.isNullOrBlank()) {
        logMissing(key, logFailure)
        default to GamebaseError.newErrorWithAppendMessage(
            "com.pridalio.android.gamebase.base.util.ManifestUtility",
            GamebaseError.INVALID_PARAMETER,
            failureMessageFormatter.invoke(key)
        )
    } else {
        value to null
    }
}

/**
 * Android Manifest 의 meta-data 에서 key 에 해당하는 boolean 값을 읽습니다.
 * logFailure 이 true 면 실패 시 로그를 남깁니다. (기본 true)
 *   - 성공 => Pair(value, null)
 *   - 실패 => Pair(default, error)
 */
fun getMetaBoolean(
    context: Context,
    key: String,
    default: Boolean,
    logFailure: Boolean = true
): Pair<Boolean, GamebaseException?> {
    val value: Boolean? = readMeta(
        context,
        MetaValue.BooleanValue(key),
        logFailure
    ).let {
        // 성공/실패 여부를 판단하기 위해 리턴값을 변수에 할당합니다.
        (it as? MetaValue.BooleanValue)?.value
    }

    // Bundle.getBoolean gives false for a key whose value is not a boolean, so that case returns
    // (false, null) rather than the default.
    return if (value != null) {
        value to null
    } else {
        logMissing(key, logFailure)
        default to GamebaseError.newErrorWithAppendMessage(
            "com.pridalio.android.gamebase.base.util.ManifestUtility",
            GamebaseError.INVALID_PARAMETER,
            failureMessageFormatter.invoke(key)
        )
    }
}
