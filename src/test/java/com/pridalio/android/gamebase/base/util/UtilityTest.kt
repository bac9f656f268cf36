/*
 * Checks the Utility readers for manifest meta-data and for string and boolean resources, each of
 * which returns a value paired with an optional GamebaseException. A present value comes back with
 * no exception, while a blank or missing key comes back as the caller's default with an exception
 * of code 3.
 */
package com.pridalio.android.gamebase.base.util

import com.cyvevia.google.R
import com.pridalio.android.gamebase.base.GamebaseException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilityTest {
    /**
     * Compares the default and the error code as one pair, so a wrong value and a wrong code both
     * fail the same assertion.
     */
    private fun <T> assertMissing(default: T, read: Pair<T, GamebaseException?>) = assertEquals(default to 3, read.first to read.second?.code)

    @Test
    fun metaDataAndResourcesPresentBlankAndMissing() {
        val app = RuntimeEnvironment.getApplication()
        // Adds a whitespace-only string and a boolean to the app's meta-data, so they can be read
        // next to the logger app key the manifest already declares.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.apply {
            putString("blank", " ")
            putBoolean("flag", true)
        }
        assertEquals("LoggerAppKey01" to null, getMetaString(app, "com.pridalio.logger.appkey", "default"))
        assertMissing("default", getMetaString(app, "blank", "default"))
        // A null default with the extra false argument must still come back as null with code 3.
        assertMissing(null, getMetaString(app, "missing", null, false))
        assertEquals(true to null, getMetaBoolean(app, "flag", false))
        assertMissing(true, getMetaBoolean(app, "missing", true))

        assertEquals(app.getString(R.string.app_name) to null, getResourceString(app, "app_name", "default"))
        assertMissing("default", getResourceString(app, "missing", "default"))
        assertMissing(true, getResourceBoolean(app, "missing", true))
        assertEquals("", StringUtils.capitalizeFirst(null))
    }
}
