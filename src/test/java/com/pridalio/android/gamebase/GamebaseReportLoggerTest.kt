/*
 * Robolectric tests of GamebaseInternalReport as seen from the log collector. The report helpers
 * are curried functions, applied one argument at a time and ending with the action name. The
 * expected stability code follows from these arguments, for example GB_AUTH_LOGIN_SUCCESS for
 * category Auth and action Login. sent() polls the collector until a log with the wanted code
 * arrives. An inactive report or a log level below the setting must send nothing.
 */
package com.pridalio.android.gamebase

import com.cyvevia.google.GamebaseActivity
import com.pridalio.android.TestSupport
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.logger.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GamebaseReportLoggerTest {
    private val collector = TestSupport.servers().logCollector
    private lateinit var report: GamebaseInternalReport

    @Before
    fun initialize() {
        val activity = Robolectric.buildActivity(GamebaseActivity::class.java).setup().get()
        val result = TestSupport.Result<LaunchingInfo>()
        Gamebase.initialize(activity, GamebaseConfiguration("cyvevia-game", "GamebaseAppKey01", "1.0.0", "GG"), result)
        report = GamebaseCore.getInstance().internalReport
        // Both the initialize result and the report's active state are checked, because an
        // inactive report would leave the collector empty for every test.
        assertTrue(result.await().exception == null && report.isActive)
    }

    private fun sent(code: String): Map<String, Any> {
        // Polls until a log with the code arrives, then returns the first such log.
        TestSupport.await { collector.logs.any { it["stabilityCode"] == code } }
        return collector.logs.first { it["stabilityCode"] == code }
    }

    /**
     * Compares each key's value to the expected one, with the key as the assertion message. An
     * expected null passes when the key is absent.
     */
    private fun assertFields(log: Map<String, Any>, vararg fields: Pair<String, Any?>) =
        fields.forEach { (key, value) -> assertEquals(key, value, log[key]) }

    @Test
    fun successCancelAndFailureReachTheCollectorWithTheirCodeLevelAndFields() {
        reportStabilityWithLogLevel(null)(LogLevel.INFO)(report)(mapOf("GBUserKey" to "u1"))("Auth")("Facebook")("Login")
        val success = sent("GB_AUTH_LOGIN_SUCCESS")
        assertFields(success, "appKey" to "InternalReportKey1", "logLevel" to "INFO", "body" to "GB_AUTH_LOGIN_SUCCESS",
            "GBStabilityCode" to "GB_AUTH_LOGIN_SUCCESS", "category" to "Auth", "GBSubCategory1" to "Facebook",
            "GBUserKey" to "u1", "GBInternalReportVersion" to "1.0", "GBStoreCode" to "GG")
        // A success report carries no GBErrorCode.
        assertFalse(success.containsKey("GBErrorCode"))

        transferAccount(GamebaseError.newError("test", GamebaseError.AUTH_USER_CANCELED))(report)(emptyMap())("Guest")
        // A user-canceled error still reports at INFO. It is flagged with GBIsUserCanceled Y and
        // given the TransferAccount subcategory.
        assertFields(sent("GB_AUTH_GUEST_CANCELED"), "logLevel" to "INFO", "GBErrorCode" to "3001",
            "GBIsUserCanceled" to "Y", "GBSubCategory1" to "TransferAccount")

        val failure = GamebaseError.newError("iap", GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, IllegalStateException("store down"))
        reportStabilityForErrorString(failure)(report)(emptyMap())("Purchase")(null)("Purchase")
        val failed = sent("GB_IAP_PURCHASE_FAILED")
        // A failure reports at ERROR, with the cause's message as GBDetailErrorMessage and -1 as
        // GBDetailErrorCode. It has no canceled flag and no subcategory, because the subcategory
        // argument was null.
        assertFields(failed, "logLevel" to "ERROR", "category" to "Purchase", "GBErrorCode" to "3009", "GBErrorDomain" to "iap",
            "txtGBException" to failure.toString(), "GBDetailErrorMessage" to "store down", "GBDetailErrorCode" to "-1",
            "GBIsExternalLibraryError" to "Y", "GBIsUserCanceled" to null, "GBSubCategory1" to null)
    }

    @Test
    fun forcingMappingSendsCredentialKeysOnly() {
        forcingMapping(null)("mapKey1")("facebook")(mapOf("accessToken" to "secret"))("GBProviderName")(report)(null)("AddMappingForcibly")
        val mapping = sent("GB_AUTH_ADDMAPPINGFORCIBLY_SUCCESS")
        assertFields(mapping, "category" to "Auth", "GBProviderName" to "facebook")
        // GBCredential holds a bracketed, comma-separated list of key names only. The test
        // requires that neither the token value nor the mapping key value appears anywhere in the
        // log.
        val keys = (mapping["GBCredential"] as String).removeSurrounding("[", "]").split(", ").toSet()
        assertEquals(setOf("GBForcingMappingKey", "provider_name", "accessToken"), keys)
        assertFalse(mapping.containsValue("secret") || mapping.containsValue("mapKey1"))

        forcingMappingKeyLogging(null)("mapKey2")(null)("GBProviderName")(report)(null)("ChangeLogin")
        // A null provider is sent as the string "null", and the credential list then holds only
        // GBForcingMappingKey.
        assertFields(sent("GB_AUTH_CHANGELOGIN_SUCCESS"), "GBProviderName" to "null", "GBCredential" to "[GBForcingMappingKey]")
    }

    @Test
    fun inactiveReportAndLevelsBelowTheSettingSendNothing() {
        val inactive = GamebaseInternalReport()
        // This report is set up with false where the initialized one is active, and a report
        // through it is expected to send nothing.
        inactive.set(RuntimeEnvironment.getApplication(), false, "InternalReportKey1", "1.0", "DEBUG")
        reportStabilityWithLogLevel(null)(LogLevel.ERROR)(inactive)(emptyMap())("Auth")(null)("Inactive")
        // A DEBUG-level report through the initialized report is expected to be dropped.
        reportLoggingOnly(LogLevel.DEBUG)(report)(emptyMap())("Auth")(null)("Debug")

        // Waiting for this later report before the absence check gives the two earlier calls time
        // to arrive if they had been sent.
        report.report("Test.where", "unexpected state", 42)
        assertFields(sent("GB_INTERNAL_REPORT"), "logLevel" to "WARN", "body" to "unexpected state",
            "GBReportLocation" to "Test.where", "txtGBReportDetail" to "42", "GBInternalReportVersion" to "1.0")
        assertFalse(collector.logs.any { it["stabilityCode"] in setOf("GB_AUTH_INACTIVE_SUCCESS", "GB_IAP_DEBUG") })
    }
}
