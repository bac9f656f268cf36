/*
 * Builds stability reports and sends them to GamebaseInternalReport.reportIfNecessary. Each report
 * gets a log level and a stability code from an optional exception, plus one merged field map made
 * of fixed app fields, system and login fields read for each report, the caller's fields and error
 * details. Arguments are applied one at a time in a fixed order: exception, level, code builder,
 * report, user fields, category, sub category, then code body. Nothing is built or sent until the
 * body is applied. The credential helpers cut a credential map down to a provider name and a list
 * of key names, then report under "Auth". Every value goes through toStringFieldMap, which turns
 * it into a string and drops nulls.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.logger.LogLevel
import org.json.JSONObject
import java.util.Locale

// Fields that do not change while the app is running, built once on first use.
private val fixedFields: HashMap<String, String> by lazy {
    // The default locale sets how the platform code is uppercased; Locale.US is used only if none
    // is returned.
    val locale = Locale.getDefault() ?: Locale.US
    toStringFieldMap(
        "GBPlatform" to GamebaseSystemInfo.getInstance().osCode.uppercase(locale),
        "GBDeviceModel" to GamebaseSystemInfo.getInstance().deviceModel.toString(),
        "GBProjectAppID" to GamebaseSystemInfo.getInstance().appId,
        "GBAppClientVersion" to GamebaseSystemInfo.getInstance().appVersion,
        "GBNativeSDKVersion" to GamebaseSystemInfo.getInstance().getSDKVersion(),
        "GBServerAPIVersion" to GamebaseSystemInfo.getInstance().serverApiVersion.toString(),
        "GBCountryCodeUSIM" to GamebaseSystemInfo.getInstance().countryCodeOfUSIM
    )
}

/**
 * Builds the error part of a report. A success gives an empty map, so merging it into the report
 * adds nothing. The exception itself goes through toStringFieldMap's txt-prefixed branch, while
 * its code and domain keep their plain keys.
 */
private val errorFields: (GamebaseException?) -> Map<String, Any> = { gbException: GamebaseException? ->
    when (Gamebase.isSuccess(gbException)) {
        true -> HashMap<String, Any>()
        false -> {
            gbException!! // 위에서 success가 아니라면 exception은 null이 아닙니다.

            val exceptionFields = toStringFieldMap("GBException" to gbException, "GBErrorCode" to gbException.code, "GBErrorDomain" to gbException.domain)
            val cause = gbException.cause
            if (cause != null) {
                // cause.message.toString() turns a null message into the text "null", so this
                // field is still written when the cause has no message.
                exceptionFields.putAll(toStringFieldMap("GBDetailErrorMessage" to cause.message.toString()))
                exceptionFields.putAll(
                    if (cause is GamebaseException) {
                        toStringFieldMap("GBDetailErrorCode" to cause.code.toString())
                    } else {
                        // A cause that is not a GamebaseException has no Gamebase code, so -1 is
                        // reported in its place.
                        toStringFieldMap("GBDetailErrorCode" to (-1).toString())
                    }
                )
            }

            if (GamebaseError.isCanceled(gbException)) {
                exceptionFields.putAll(toStringFieldMap("GBIsUserCanceled" to "Y"))
            }
            if (GamebaseError.isExternalLibraryError(gbException)) {
                exceptionFields.putAll(toStringFieldMap("GBIsExternalLibraryError" to "Y"))
            }

            exceptionFields
        }
    }
}

/**
 * A canceled call gets INFO, as a success does; only other failures get ERROR, and reportAll
 * passes that level on to reportIfNecessary.
 */
private val logLevel: (GamebaseException?) -> LogLevel = { gbException: GamebaseException? ->
    if (Gamebase.isSuccess(gbException)) {
        LogLevel.INFO
    } else {
        if (GamebaseError.isCanceled(gbException)) {
            LogLevel.INFO
        } else {
            LogLevel.ERROR
        }
    }
}

/**
 * Gives the suffix that both code reporters append to the body; the cancel check runs only after
 * success is ruled out.
 */
private val result: (GamebaseException?) -> String = { gbException: GamebaseException? ->
    if (Gamebase.isSuccess(gbException)) {
        "SUCCESS"
    } else {
        if (GamebaseError.isCanceled(gbException)) {
            "CANCELED"
        } else {
            "FAILED"
        }
    }
}

// Appends the result of the exception to the stability body before building the stability code.
private val stabilityCodeReporter: (GamebaseException?) -> (String) -> (String) -> String = { gbException: GamebaseException? ->
    { stabilityBody: String ->
        stabilityCodeKey(stabilityBody + "_" + result(gbException))
    }
}

/**
 * Curried body first, then category, so reportAll can call getStabilityCodeFunc(body)(category).
 * For example, category "Auth" with body "Login_SUCCESS" gives "GB_AUTH_LOGIN_SUCCESS".
 */
private val stabilityCodeKey: (String) -> (String) -> String = { stabilityBody: String ->
    { category: String ->
        // 대문자 Category를 key 값으로 사용한다.
        ("GB_" + category + "_" + stabilityBody).uppercase(Locale.getDefault() ?: Locale.US)
    }
}

// The category is ignored; the code is always built under the IAP prefix.
private val iapStabilityCodeKey: (String) -> (String) -> String = { stabilityBody: String ->
    { _ ->
        ("GB_IAP_" + stabilityBody).uppercase(Locale.getDefault() ?: Locale.US)
    }
}

/**
 * This goes through iapStabilityCodeKey, so the category is dropped. Body "Purchase" with a failure gives
 * "GB_IAP_PURCHASE_FAILED".
 */
private val iapStabilityCodeReporter: (GamebaseException?) -> (String) -> (String) -> String = { gbException: GamebaseException? ->
    { stabilityBody: String ->
        iapStabilityCodeKey(stabilityBody + "_" + result(gbException))
    }
}

/**
 * Each layer closes over the ones before it, so a partly applied value can be stored and reused
 * for many bodies. Applying the final body builds the code and the field map and sends them at
 * once.
 */
private val reportAll: (GamebaseException?) -> (LogLevel) -> ((String) -> (String) -> String) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    { gbException: GamebaseException? ->
        { logLevel: LogLevel ->
            { getStabilityCodeFunc: (String) -> (String) -> String ->
                { internalReport: GamebaseInternalReport ->
                    { userFields: Map<String, Any> ->
                        { category: String ->
                            { subCategory1: String? ->
                                { stabilityCodeBody: String ->
                                    val stabilityCode = getStabilityCodeFunc(stabilityCodeBody)(category)

                                    // A null sub category adds no field rather than a "null"
                                    // entry.
                                    val subCategory1Fields =
                                        subCategory1?.let { toStringFieldMap("GBSubCategory1" to it) } ?: HashMap<String, String>()

                                    val internalReportVersionFields = toStringFieldMap("GBInternalReportVersion" to internalReport.version())

                                    // Map plus keeps the right-hand value when keys clash. Caller
                                    // fields therefore override fixed and system fields, and error
                                    // and version fields override caller fields.
                                    val reportContents = fixedFields + getSystemInfoMap(stabilityCode) + userFields + subCategory1Fields + errorFields(gbException) + internalReportVersionFields

                                    // reportIfNecessary gets the level and category along with the
                                    // code and decides whether anything is sent.
                                    internalReport.reportIfNecessary(logLevel, category, stabilityCode, reportContents)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

/**
 * Level and code suffix both come from the exception. A failure with category "Auth" and body
 * "Login" gives ERROR and "GB_AUTH_LOGIN_FAILED".
 */
private val reportStability: (GamebaseException?) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    { gbException: GamebaseException? ->
        reportAll(gbException)(logLevel(gbException))(stabilityCodeReporter(gbException))
    }

/**
 * Works like reportStability but uses the IAP code builder. The category still reaches
 * reportIfNecessary but is left out of the code, so body "Purchase" gives
 * "GB_IAP_PURCHASE_SUCCESS" under any category on success.
 */
val reportStabilityForErrorString: (GamebaseException?) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    { gbException: GamebaseException? ->
        reportAll(gbException)(logLevel(gbException))(iapStabilityCodeReporter(gbException))
    }

/**
 * Passes no exception and uses stabilityCodeKey directly, so the body becomes the code with no
 * result suffix, and the caller picks the level.
 */
private val reportAllCategory: (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    { logLevel: LogLevel ->
        reportAll(null)(logLevel)(stabilityCodeKey)
    }

/**
 * Same as reportAllCategory but built on iapStabilityCodeKey, so body "Restore" gives
 * "GB_IAP_RESTORE" whatever the category.
 */
val reportLoggingOnly: (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    { logLevel: LogLevel ->
        reportAll(null)(logLevel)(iapStabilityCodeKey)
    }

/**
 * When the report is inactive, it returns four nested empty lambdas that take user fields,
 * category, sub category and body and do nothing. Callers can apply the same arguments in both
 * cases.
 */
private val reportAllLevel: (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    { logLevel: LogLevel ->
        { internalReport: GamebaseInternalReport ->
            if (internalReport.isActive()) {
                reportAllCategory(logLevel)(internalReport)
            } else {
                { { { { } } } }
            }
        }
    }

/**
 * Same gate as reportAllLevel, placed in front of reportStability. isActive is checked when the
 * report is applied, not again when the body arrives.
 */
private val report: (GamebaseException?) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    { gbException: GamebaseException? ->
        { internalReport: GamebaseInternalReport ->
            if (internalReport.isActive()) {
                reportStability(gbException)(internalReport)
            } else {
                { { { { } } } }
            }
        }
    }

/**
 * Puts the provider under "provider_name" first, then copies the credential values as text, so a
 * credential holding its own "provider_name" replaces it. The remaining arguments go on to
 * credentialLogger.
 */
private val authProviderLogger: (GamebaseException?) -> (String) -> (Map<String, Any>?) -> (String) -> (GamebaseInternalReport) -> (String?) -> (String) -> Unit =
    { gbException: GamebaseException? ->
        { authProvider: String ->
            { credential: Map<String, Any>? ->
                val credentialFields = toStringFieldMap("provider_name" to authProvider)
                if (credential != null) {
                    credentialFields.putAll(credential.mapValues { it.value.toString() })
                }
                credentialLogger(gbException)(credentialFields)
            }
        }
    }

/**
 * Reports the credential's provider name under the caller's providerKey; of the other entries only
 * the key names are sent, never their values. It calls reportStability directly, without the
 * isActive gate that report adds, and fixes the category to "Auth".
 */
private val credentialLogger: (GamebaseException?) -> (Map<String, Any>?) -> (String) -> (GamebaseInternalReport) -> (String?) -> (String) -> Unit =
    { gbException: GamebaseException? ->
        { credential: Map<String, Any>? ->
            { providerKey: String ->
                { internalReport: GamebaseInternalReport ->
                    val providerName = credential?.let { it["provider_name"].toString() } ?: ""
                    // A null credential gives an empty name, but a credential with no
                    // "provider_name" gives the text "null", because toString is called on the
                    // missing value.
                    val credentialFields = toStringFieldMap(providerKey to providerName)
                    if (credential != null) {
                        // The key list is neither a map nor a JSON type, so its plain toString is
                        // stored under GBCredential.
                        credentialFields.putAll(toStringFieldMap("GBCredential" to credential.keys.toList()))
                    }
                    reportStability(gbException)(internalReport)(credentialFields)("Auth")
                }
            }
        }
    }

/**
 * forcingMappingKey.toString() keeps a null key as the text "null". The map then passes through
 * authProviderLogger and credentialLogger, so the report carries the provider name and the key
 * names, including GBForcingMappingKey, but not the mapping key's value.
 */
val forcingMapping: (GamebaseException?) -> (String?) -> (String) -> (Map<String, Any>?) -> (String) -> (GamebaseInternalReport) -> (String?) -> (String) -> Unit =
    { gbException: GamebaseException? ->
        { forcingMappingKey: String? ->
            { authProvider: String ->
                { credential: Map<String, Any>? ->
                    val credentialFields = toStringFieldMap("GBForcingMappingKey" to forcingMappingKey.toString())
                    if (credential != null) {
                        credentialFields.putAll(credential.mapValues { it.value.toString() })
                    }
                    authProviderLogger(gbException)(authProvider)(credentialFields)
                }
            }
        }
    }

/**
 * Unlike forcingMapping, this adds no provider name. The name reported under providerKey comes
 * from a "provider_name" entry in the caller's credential, or is "null" when there is none.
 */
val forcingMappingKeyLogging: (GamebaseException?) -> (String?) -> (Map<String, Any>?) -> (String) -> (GamebaseInternalReport) -> (String?) -> (String) -> Unit =
    { gbException: GamebaseException? ->
        { forcingMappingKey: String? ->
            { credential: Map<String, Any>? ->
                val credentialFields = toStringFieldMap("GBForcingMappingKey" to forcingMappingKey.toString())
                if (credential != null) {
                    credentialFields.putAll(credential.mapValues { it.value.toString() })
                }
                credentialLogger(gbException)(credentialFields)
            }
        }
    }

/**
 * The caller sets the level, while the code still gets its SUCCESS, CANCELED or FAILED suffix from
 * the exception, so a canceled call can be passed on at a level other than INFO.
 */
val reportStabilityWithLogLevel: (GamebaseException?) -> (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    { gbException: GamebaseException? ->
        { logLevel: LogLevel ->
            reportAll(gbException)(logLevel)(stabilityCodeReporter(gbException))
        }
    }

/**
 * Fixes category "Auth" and sub category "TransferAccount"; the last String is the code body. Body
 * "Issue" with no failure gives "GB_AUTH_ISSUE_SUCCESS".
 */
val transferAccount: (GamebaseException?) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> Unit =
    { gbException: GamebaseException? ->
        { internalReport: GamebaseInternalReport ->
            { userFields: Map<String, Any> ->
                reportStability(gbException)(internalReport)(userFields)("Auth")("TransferAccount")
            }
        }
    }

/**
 * Rebuilt for every report, unlike fixedFields, so changes in zone, network, language or last
 * login show up in later reports.
 */
private fun getSystemInfoMap(stabilityCode: String): Map<String, Any> {
    // A missing stored value stays null here and becomes the text "null" through toString below,
    // so both login fields are always present.
    val lastLoggedInId = PreferencesUtil.getEncryptedString("auth_last_logged_in_user_id", null)
    val lastLoggedInProviderName = PreferencesUtil.getEncryptedString("auth_last_logged_in_idp", null)

    return toStringFieldMap(
        "GBStabilityCode" to stabilityCode,
        "GBLaunchingZone" to GamebaseSystemInfo.getInstance().zoneType.uppercase(Locale.getDefault() ?: Locale.US),
        "GBGameEngine" to GamebaseSystemInfo.getInstance().gameEngine.toString(),
        "GBGuestUUID" to GamebaseSystemInfo.getInstance().deviceKey,
        "GBDeviceLanguageCode" to GamebaseSystemInfo.getInstance().deviceLanguageCode.toString(),
        "GBDisplayLanguageCode" to GamebaseSystemInfo.getInstance().displayLanguageCode,
        "GBCountryCodeDevice" to GamebaseSystemInfo.getInstance().countryCodeOfDevice,
        "GBStoreCode" to GamebaseSystemInfo.getInstance().storeCode.toString(),
        "GBNetworkType" to GamebaseSystemInfo.getInstance().networkName.toString().uppercase(Locale.getDefault() ?: Locale.US),
        "GBCarrier" to GamebaseSystemInfo.getInstance().carrierName.toString(),
        "GBLastLoggedInUserID" to lastLoggedInId.toString(),
        "GBLastLoggedInIDP" to lastLoggedInProviderName.toString()
    )
}

// Drops pairs without a value; structured values are stored as text under a "txt" prefixed key.
private fun toStringFieldMap(vararg pairs: Pair<String, Any?>): HashMap<String, String> {
    // Returns a mutable HashMap so that errorFields and the credential helpers can putAll more
    // fields into it.
    val fields = HashMap<String, String>()
    // Only pairs whose value is null are dropped. If two pairs end up with the same key, toMap
    // keeps the later one.
    fields.putAll(pairs.filter { it.second != null }.map {
        val (key, value) = it
        // For example, the pair "GBException" to an exception is stored as "txtGBException". A Map
        // value is written with JsonUtil.toJSONString, and any other value stays under its own key
        // as its toString text.
        when (value) {
            is ValueObject, is JSONObject, is GamebaseException -> "txt$key" to value.toString()
            is Map<*, *> -> "txt$key" to JsonUtil.toJSONString(value)
            else -> key to value.toString()
        }
    }
        .toMap())
    return fields
}
