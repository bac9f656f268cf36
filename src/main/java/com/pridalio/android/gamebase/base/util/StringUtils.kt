/*
 * Null-tolerant string checks and first-letter capitalization, exposed as static methods for Java
 * callers.
 */
package com.pridalio.android.gamebase.base.util

import android.annotation.SuppressLint
import androidx.annotation.NonNull

class StringUtils {
    companion object {
        @JvmStatic
        fun isNullOrEmpty(str: String?): Boolean {
            return str == null || str.isEmpty()
        }

        @JvmStatic
        fun isNullOrBlank(str: String?): Boolean {
            return str == null || str.isBlank()
        }

        @JvmStatic
        @SuppressLint("DefaultLocale")
        @NonNull
        fun capitalizeFirst(str: String?): String {
            // Null gives ""; otherwise capitalize uses the default locale, so "abc" becomes "Abc".
            return str?.capitalize() ?: ""
        }
    }
}
