/*
 * Sends log entries through ToastLogger and PushAuditLogger to the local log collector and checks
 * the fields that arrive there. It then points the collector URL at a dead port to see the failure
 * reported. Delivery is asynchronous, so the test waits both on the collector's received list and
 * on the GamebaseManager log lines that report each entry as sent or not sent.
 */
package com.pridalio.android.logger

import com.pridalio.android.TestSupport
import com.pridalio.android.push.audit.PushAuditLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ToastLoggerTest {
    /**
     * True once any message logged under the GamebaseManager tag starts with the prefix; the sent
     * and not-sent reports are logged under that tag.
     */
    private fun heard(prefix: String) = ShadowLog.getLogsForTag("GamebaseManager").any { it.msg.startsWith(prefix) }

    @Test
    fun logsReachTheCollectorAndADownCollectorReachesTheListenerAsAnError() {
        val collector = TestSupport.servers().logCollector
        val app = RuntimeEnvironment.getApplication()
        // The entry with a null value must not reach the collector, as the containsKey check below
        // confirms.
        ToastLogger.getInstance().log(LogLevel.WARN, "round trip", mapOf("GBUserKey" to "u1", "empty" to null))
        PushAuditLogger.logError(app, "REGISTER", "token refresh failed", IllegalStateException("gone"))
        // Waiting for the ERROR entry's sent report as well as for two collected logs ensures both
        // deliveries have finished before any fields are read.
        TestSupport.await { collector.logs.size == 2 && heard("Log sent: LogEntry{appKey=LoggerAppKey01, level=ERROR") }
        // Destructuring takes the first two entries in the order they arrived: the WARN log, then
        // the audit error.
        val (log, audit) = collector.logs
        assertEquals(listOf("LoggerAppKey01", "WARN", "round trip", "u1"), listOf(log["appKey"], log["logLevel"], log["body"], log["GBUserKey"]))
        assertFalse(log.containsKey("empty"))
        // The audit body is prefixed with the bracketed operation, and the exception arrives as
        // its toString, class name first.
        assertEquals(listOf("ERROR", "[REGISTER] token refresh failed", "PushAudit", "REGISTER", "java.lang.IllegalStateException: gone"),
            listOf(audit["logLevel"], audit["body"], audit["category"], audit["operation"], audit["exception"]))

        // Nothing listens on port 1 at loopback, so the next entry is reported as not sent and the
        // collector's count stays at 2.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString(ToastLogger.COLLECTOR_URL_KEY, "http://127.0.0.1:1/v2/log")
        ToastLogger.getInstance().log(LogLevel.INFO, "collector down", null)
        TestSupport.await { heard("Log not sent: LogEntry{appKey=LoggerAppKey01, level=INFO, message=collector down") }
        assertEquals(2, collector.logs.size)
    }
}
