/*
 * Null-tolerant emptiness check that returns true for a null reference or a zero-length sequence.
 */
package com.pridalio.android.util;

import androidx.annotation.Nullable;

public final class TextUtil {
    private TextUtil() {
    }

    public static boolean isEmpty(@Nullable CharSequence text) {
        return text == null || text.length() == 0;
    }
}
